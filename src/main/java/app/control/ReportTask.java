/*
 * Uploads a Comgo measurement's raw entries as a series of REPORT_COMGO_DATA packets on its own
 * thread. Each packet repeats MEASURE_ID and the four HRS values, then carries up to 200 RAW
 * pairs. Each RAW pair concatenates the UUID strings of up to six entries, so one packet holds at
 * most 1200 entries. Every packet but the last has END=0 and is followed by a wait of up to two
 * seconds on writeLatch, which WriteReadyListener releases once the channel is writable. The last
 * packet has END=1 and gets the caller's listener.
 */
package app.control;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo;
import util.log.Logger;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ReportTask implements Runnable {
    final String measureId;
    final ComgoHrsInfo hrsInfo;
    final ComgoRawInfo[] rawInfos;
    final ChannelFutureListener listener;
    private ChannelFutureListener writeListener;
    /**
     * Recreated before each non-final send and counted down by WriteReadyListener on the I/O
     * thread. A timed-out wait is not treated as an error, and sending continues.
     */
    CountDownLatch writeLatch;

    ReportTask(ComgoDataManager manager, String measureId, ComgoHrsInfo hrsInfo,
               ComgoRawInfo[] rawInfos, ChannelFutureListener listener) {
        this.measureId = measureId;
        this.hrsInfo = hrsInfo;
        this.rawInfos = rawInfos;
        this.listener = listener;
        writeListener = new WriteReadyListener(this);
    }

    @Override
    public void run() {
        // Index of the last raw entry taken. It carries over between packets, so each packet
        // resumes where the previous one stopped.
        int idx = -1;
        final int rawDataSize = 6;
        do {
            Packet cmdParts = AppSession.createConnection(1L, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (cmdParts == null) {
                // A null packet throws out of run, which ends the thread without sending further
                // packets or notifying the listener.
                throw new NullPointerException();
            }

            cmdParts.setGroupName("REPORT_COMGO_DATA");
            cmdParts.addKeyValue("MEASURE_ID", measureId);
            cmdParts.addKeyValue("SPO2", String.valueOf(hrsInfo.getSpo2Percent()));
            cmdParts.addKeyValue("HR", String.valueOf(hrsInfo.getHrBpm()));
            cmdParts.addKeyValue("SYS", String.valueOf(hrsInfo.getSysMmHg()));
            cmdParts.addKeyValue("DIA", String.valueOf(hrsInfo.getDiaMmHg()));

            StringBuilder sb;
            for (int i = 0; i < 200; i++) {
                sb = new StringBuilder(216);
                int j = 0;
                boolean breakNow = false;
                do {
                    // Reaching the final index ends both the chunk and the packet. With eight
                    // entries, the first RAW holds entries 0 to 5 and the second holds 6 and 7;
                    // idx is then 7, so the packet is sent with END=1.
                    if (++idx >= rawInfos.length - 1) {
                        if (idx < rawInfos.length)
                            sb.append(rawInfos[idx].getUuidString());
                        breakNow = true;
                        break;
                    }
                    sb.append(rawInfos[idx].getUuidString());
                } while (++j < rawDataSize);
                // the chunk reaching the last entry is the packet's last RAW
                if (breakNow) {
                    if (sb.length() > 0)
                        cmdParts.addKeyValue("RAW", sb.toString());
                    break;
                }
                cmdParts.addKeyValue("RAW", sb.toString());
            }
            if (idx < rawInfos.length - 1) {
                cmdParts.addKeyValue("END", "0");

                // wait until the channel is writable again before sending the next packet
                writeLatch = new CountDownLatch(1);
                MessageSender cm = MessageSender.getInstance();
                ChannelFuture wf = cm.sendMessageAsync(cmdParts);
                wf.addListener(writeListener);

                try {
                    writeLatch.await(2L, TimeUnit.SECONDS);
                } catch (InterruptedException ite) {
                    ite.printStackTrace();
                }
            } else {
                // last packet
                cmdParts.addKeyValue("END", "1");

                // attaches the last packet with listener
                MessageSender cm = MessageSender.getInstance();
                ChannelFuture wf = cm.sendMessageAsync(cmdParts);

                if (listener != null)
                    wf.addListener(listener);
            }
            Logger.log("REPORT_COMGO_DATA: END=%s", cmdParts.lookupValue("END"));
        } while (idx < rawInfos.length - 1);
    }
}
