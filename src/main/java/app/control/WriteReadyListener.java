package app.control;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Releases the ReportTask latch once the channel is writable. It checks up to 11 times with 200 ms
 * pauses, so it waits about two seconds at most before giving up.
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
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (++cnt <= 10);
    }
}
