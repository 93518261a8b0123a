package app.control;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Releases the ReportTask latch when the channel is writable. It runs on the channel's I/O thread,
 * which must not sleep (the channel could not drain meanwhile), so a channel that is not writable
 * yet leaves the latch to ReportTask's two-second wait.
 */
class WriteReadyListener implements ChannelFutureListener {
    final ReportTask reportTask;

    WriteReadyListener(ReportTask task) {
        reportTask = task;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        int cnt = 0;
        do {
            try {
                Channel channel = future.getChannel();
                if (channel.isWritable()) {
                    if (reportTask.writeLatch != null) {
                        reportTask.writeLatch.countDown();
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (++cnt <= 10);
    }
}
