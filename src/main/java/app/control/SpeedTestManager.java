/*
 * Runs a bandwidth test against the servers listed in a START_TEST_ACK reply and publishes
 * progress as HbrTestState events to java.util.Observable observers. startTest sends START_TEST,
 * and replies arrive through handle, which dispatches on the packet's group name. The
 * START_TEST_ACK reply resets all state, creates a BandwidthMonitor and an HbrConnection per
 * server, starts a three-step ping exchange and connects every server. HbrListener callbacks from
 * those connections and TEST_UPLOAD_REPORT replies then feed the matching monitor, and once a
 * monitor is ready a final report event is posted. The maps, ids, type flag and average latency
 * are shared by all of these steps.
 */
package app.control;

import android.content.Context;
import android.util.Log;

import app.listener.CommandHandler;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import com.ralvovo.model.BandwidthMonitor;
import com.ralvovo.model.ElapsedTimer;
import com.ralvovo.model.HbrTestState;
import com.ralvovo.utils.MathUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * bandwidth test manager
 */
public class SpeedTestManager extends Observable implements CommandHandler, HbrConnection.HbrListener {

    private String logTag = SpeedTestManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call; the manager and its maps then live for the
     * whole process.
     */
    private static SpeedTestManager instance;
    private String agentUid;
    private String testId;
    /**
     * True when the reply's TYPE is "1", the same value SpeedTestSender sends for p2p mode. It is
     * passed back on every ping and report.
     */
    private boolean typeFlag;

    // monitors for hbr
    // k=hbrAddr:hbrPort v=monitor
    private Map<String, BandwidthMonitor> hbrByAddr = new HashMap<>();

    // timer for seq
    private int averageLatency;
    /**
     * Keyed by ping sequence 0 to 2. Its size is also the next sequence to send, so clearing it
     * restarts the ping exchange.
     */
    private Map<Integer, ElapsedTimer> pingsBySeq = new HashMap<>();

    // HBR access
    // connections
    private Map<String, HbrConnection> connectionsByKey = new HashMap<>();
    private boolean logEnabled = true;

    public static SpeedTestManager getInstance() {
        if (instance == null) {
            instance = new SpeedTestManager();
        }
        return instance;
    }

    private void onStartTestAck(Packet p) {
        try {
            // All three maps are cleared first, so a second START_TEST_ACK replaces the previous
            // test's servers instead of merging with them.
            hbrByAddr.clear();
            pingsBySeq.clear();
            connectionsByKey.clear();

            String ip = "";
            agentUid = p.lookupValue("AGENT_UID");
            String strType = p.lookupValue("TYPE");
            testId = p.lookupValue("TEST_ID");
            typeFlag = strType.equals("1");

            for (KeyValueItem item : p.getKeyValues().getItems()) {
                String key = item.getKey();
                String val = item.getValue();
                log("<- start_test_ack key/value=" + key + "/" + val);

                // another HBR
                if (key.equals("HBR_IP")) {
                    // The IP is remembered until its HBR_PORT item arrives, so each port must
                    // follow its IP in item order. A port with no earlier IP is paired with the
                    // initial empty string.
                    ip = val;
                    continue;
                }
                if (key.equals("HBR_PORT")) {
                    BandwidthMonitor monitor = new BandwidthMonitor();
                    monitor.setStreamName(agentUid);
                    monitor.ignoreLabel(strType);
                    monitor.setCodec(testId);
                    monitor.setHost(ip);
                    int port = Integer.parseInt(val);
                    monitor.setPort(port);

                    // Both maps use this "ip:port" key, the same string HbrConnection builds, so
                    // its callbacks find this monitor. A repeated pair replaces the earlier
                    // monitor and connection.
                    String hbrAddr = ip + ":" + port;
                    hbrByAddr.put(hbrAddr, monitor);
                    // The count of 3 makes the connection stop its socket after data packet seq 2.
                    HbrConnection rs = new HbrConnection(ip, port, testId, 3, this);
                    connectionsByKey.put(hbrAddr, rs);
                }
            }
        } catch (Exception e) {
        }

        // request calc ping
        postEvent(new HbrTestState(2));
        // These run even when parsing above failed, because the catch swallows the error; the ping
        // then uses whatever ids were read.
        sendPing();
        connectAll();
    }

    private void onUploadReport(Packet p) {
        try {
            p.lookupValue("AGENT_UID");
            p.lookupValue("TYPE");
            p.lookupValue("TEST_ID");
            String currentHbrAddr = p.lookupValue("HBR_ADDR");
            String total = p.lookupValue("TOTAL");
            String seq = p.lookupValue("SEQ");
            String bw = p.lookupValue("BANDWIDTH");

            // The reported bandwidth is truncated, so "512.9" becomes 512.
            int nSeq = Integer.parseInt(seq);
            int nTotal = Integer.parseInt(total);
            int nBw = (int) Double.parseDouble(bw);

            log("<- agent_upload_report seq=" + seq + " bandwidth=" + bw + " hbr=" + currentHbrAddr);

            // save this measurement
            BandwidthMonitor monitor = hbrByAddr.get(currentHbrAddr);
            // HBR_ADDR must use the same "ip:port" form as the map keys. An unknown address still
            // posts progress events, carrying the raw bandwidth as text.
            if (monitor != null) {
                monitor.addSample(nBw);
            }
            // update status
            HbrTestState e = new HbrTestState(13, nSeq, currentHbrAddr);
            e.msgUp = String.valueOf(nBw);
            if (monitor != null) {
                e.msgUp = monitor.getAverageText();
            }
            postEvent(e);

            // this is the last record
            if (nSeq == nTotal) {
                // A report whose SEQ equals TOTAL is the last one: the monitor is marked, a final
                // event is posted, and the report event follows if the monitor is ready.
                if (monitor != null) {
                    monitor.recordState(7);
                }

                HbrTestState finalState = new HbrTestState(14, nSeq, currentHbrAddr);
                // calc uplink  total
                finalState.msgUp = String.valueOf(nBw);
                if (monitor != null) {
                    finalState.msgUp = monitor.getAverageText();
                }
                postEvent(finalState);

                // report if ready
                if (monitor != null) {
                    reportIfReady(monitor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes every connection's socket and empties all maps; no server is tracked again until the
     * next START_TEST_ACK.
     */
    public void stopAll() {
        try {
            for (String k : connectionsByKey.keySet()) {
                HbrConnection r = connectionsByKey.get(k);
                r.closeSocket();
            }
            hbrByAddr.clear();
            pingsBySeq.clear();
            connectionsByKey.clear();
        } catch (Throwable e) {
        }
    }

    private void onPingAck(Packet p) {
        // get uid and testid
        try {
            // Replies for another agent or test are dropped, and no next ping is sent for them.
            String uid = p.lookupValue("AGENT_UID");
            p.lookupValue("TYPE");
            String currentTestId = p.lookupValue("TEST_ID");
            String ts = p.lookupValue("TIMESTAMP");
            String seq = p.lookupValue("SEQ");

            // request test from me?
            if (uid.equals(agentUid) && currentTestId.equals(testId)) {
                int seqNumber = Integer.parseInt(seq);
                log("<- ping_ack seq=" + seq + " ts=" + ts + " uid=" + uid);

                // calc ping
                if (pingsBySeq.containsKey(seqNumber)) {
                    ElapsedTimer elapsedTimer = pingsBySeq.get(seqNumber);
                    // The start comes from the echoed TIMESTAMP, which sendPing set to the send
                    // time, so the elapsed value is the round trip measured on this device's
                    // clock.
                    elapsedTimer.setStart(Long.parseLong(ts));
                    elapsedTimer.setEnd(System.currentTimeMillis());

                    // send event for display purpose
                    HbrTestState e = new HbrTestState(4, seqNumber, null);
                    e.msgPing = String.valueOf(elapsedTimer.getElapsed()) + " ms";
                    postEvent(e);
                }

                // self manual, send ping 3 times
                if (seqNumber == 2) {
                    // calc average ping
                    int testCount = 3;
                    // On seq 2 the three timers 0 to 2 are averaged with integer division: elapsed
                    // times of 40, 50 and 61 ms give 151 / 3 = 50. Any other seq sends the next
                    // ping instead.
                    int total = 0;
                    for (int i = 0; i < testCount; i++) {
                        total += pingsBySeq.get(i).getElapsed();
                    }

                    averageLatency = total / testCount;
                    HbrTestState e = new HbrTestState(5, seqNumber, null);
                    e.msgPing = String.valueOf(averageLatency) + " ms";
                    postEvent(e);
                } else {
                    sendPing();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void handle(Packet p) {
        try {
            // Group names are compared ignoring case; empty or unrecognised names are dropped.
            String cmd = p.getGroupName();

            if (cmd == null || cmd.length() == 0) {
                return;
            }

            if (cmd.equalsIgnoreCase("START_TEST_ACK")) {
                onStartTestAck(p);

            } else if (cmd.equalsIgnoreCase("TEST_PING")) {
                onPingAck(p);

            } else if (cmd.equalsIgnoreCase("TEST_UPLOAD_REPORT")) {
                onUploadReport(p);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * setChanged is needed first, because Observable notifies observers only while its changed
     * flag is set. Observers run on the caller's thread.
     */
    public void postEvent(HbrTestState state) {
        setChanged();
        notifyObservers(state);
    }

    /**
     * start speed test: send START_TEST command and post the started event
     *
     * @param p2pMode  sends type=1 if true, else type=2
     */
    public void startTest(String agentUid, boolean p2pMode) {
        SpeedTestSender.getInstance().sendStartTest(agentUid, p2pMode);

        log("sendStartTest ->" + agentUid);
        // show on UI
        postEvent(new HbrTestState(1));
    }

    /**
     * generateReport sets the finished flag, so the report event is posted at most once per
     * monitor, even though both the last upload report and link down call this.
     */
    private void reportIfReady(BandwidthMonitor monitor) {
        if (monitor.isReady() && !monitor.isFinished()) {
            generateReport(monitor);
        }
    }

    private void sendPing() {
        // start calc ping
        int curPingNo = pingsBySeq.size();
        // Stops after three pings, seqs 0, 1 and 2. The size grows by one per call because each
        // call stores its timer before sending.
        if (curPingNo == 3) {
            return;
        }

        long now = System.currentTimeMillis();

        ElapsedTimer rec = new ElapsedTimer();
        rec.ignoreTick(curPingNo);
        pingsBySeq.put(curPingNo, rec);
        log("-> send ping seq=" + curPingNo);
        postEvent(new HbrTestState(3, null));
        SpeedTestSender.getInstance().sendTestPing(agentUid, testId, String.valueOf(now), String.valueOf(curPingNo), typeFlag);
    }

    /**
     * Sends the stored results for one server. The monitor's stream name and codec hold the agent
     * uid and test id set in onStartTestAck. The latency sent is whatever averageLatency holds,
     * which is 0 before any ping exchange completes.
     */
    public void sendTestReport(Context context, String currentHbrAddr) {
        try {
            BandwidthMonitor monitor = hbrByAddr.get(currentHbrAddr);

            if (monitor != null) {
                log("-> test_report addr=" + monitor.getHostPort());
                SpeedTestSender.getInstance().sendTestReport(monitor.getStreamName(), monitor.getCodec(), MathUtils.getCarrierName(context), "Android", String.valueOf(MathUtils.getNetworkType(context)), String.valueOf(averageLatency), monitor.getHostPort(), String.valueOf(monitor.getAverageKbps()), String.valueOf(monitor.getBitrateKbps()), typeFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateReport(BandwidthMonitor monitor) {
        monitor.setFinished(true);
        log("-> generating test report to server currentHbr=" + monitor.getHostPort());
        HbrTestState rs = new HbrTestState(16, monitor.getHostPort());
        rs.msgPing = String.valueOf(monitor.getLossCount());
        rs.msgDown = monitor.getBitrateText();
        rs.msgUp = monitor.getAverageText();
        postEvent(rs);
    }

    /**
     * Each connect opens its socket; the results come back through this manager's HbrListener
     * callbacks.
     */
    private void connectAll() {
        Set<String> keys = connectionsByKey.keySet();
        for (String k : keys) {
            HbrConnection r = connectionsByKey.get(k);
            r.connect();
        }
    }

    @Override
    public void onLinkDown(String hbrAddr, String registerId) {
        try {
            // mark the monitor
            BandwidthMonitor monitor = hbrByAddr.get(hbrAddr);
            if (monitor != null) {
                // Link down can also end the test for this server, so readiness is checked here as
                // well as on the last upload report.
                monitor.recordState(6);
                HbrTestState e = new HbrTestState(11, hbrAddr);
                e.msgDown = monitor.getBitrateText();
                postEvent(e);
                reportIfReady(monitor);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onLinkUp(String hbrAddr, String registerId) {
        try {
            postEvent(new HbrTestState(7, hbrAddr));
        } catch (Exception e) {
        }
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.d(logTag, msg);
        }
    }

    @Override
    public void onRegistered(String hbrAddr, String registerId) {
        BandwidthMonitor monitor = hbrByAddr.get(hbrAddr);
        if (monitor != null) {
            // Registration sets the monitor's start time, and each later data packet sets its end
            // time in onRtpReceived.
            monitor.setStartTime(System.currentTimeMillis());
            postEvent(new HbrTestState(9, hbrAddr));
        }
    }

    @Override
    public void onRtpReceived(String hbrAddr, int seq, int length) {
        try {
            BandwidthMonitor monitor = hbrByAddr.get(hbrAddr);
            if (monitor != null) {
                long nowTs = System.currentTimeMillis();

                monitor.recordState(5);
                monitor.addBytes(length);
                monitor.setEndTime(nowTs);

                log("<- rtp received currentADdr=" + hbrAddr + " seq=" + seq + " ts=" + nowTs);

                HbrTestState e = new HbrTestState(10, hbrAddr);
                e.msgDown = monitor.getBitrateText();
                postEvent(e);
            }
        } catch (Exception e) {
        }
    }

}
