/*
 * Peer-to-peer TCP client built on a P2pClientBootstrap. connect() stores the server, both ids and
 * the session, configure() passes them to the bootstrap as options, and the bootstrap's connect
 * future delivers the outcome. On completion the callback gets onConnected or onFinished, then a
 * ConnectResult with the timing and the channel's traversal statistics. Decoded RTP and ack
 * messages flow through P2pHandler to the same callback.
 */
package app.p2p;

import util.log.Logger;

import com.pellenor.p2p.NativeUPnPPool;
import com.pellenor.p2p.P2PStatistic;
import com.pellenor.p2p.netty.P2pClientBootstrap;
import com.pellenor.p2p.netty.P2pClientSocketChannelFactory;
import com.pellenor.p2p.netty.P2pSocketChannel;

import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;

public class P2pClient extends AbstractNettyClient {
    private P2pClientBootstrap bootstrap;
    private long startTime;
    private P2pCallback listener;
    private String peerId;
    private String serverName;
    private int serverPort;
    private String myId;
    private String sessionId;
    /**
     * Optional. When set before connect(), its internal and external ports are passed to the
     * bootstrap as options.
     */
    private NativeUPnPPool.PortMapping portMapping;

    public void setPortMapping(NativeUPnPPool.PortMapping portMapping) {
        this.portMapping = portMapping;
    }

    public P2pClient(String tag) {
        super(tag);
    }

    @Override
    public void releaseBootstrap() {
        super.releaseResources(bootstrap);
        bootstrap = null;
    }

    @Override
    void doStop() {
        super.stopAndRelease(bootstrap);
        bootstrap = null;
    }

    @Override
    protected void configure() {
        super.configure();

        bootstrap = new P2pClientBootstrap(new P2pClientSocketChannelFactory(
                Executors.newCachedThreadPool()));
        final P2pClient self = this;
        bootstrap.setPipelineFactory(() -> {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast("decoder", new RtpDecoder());
            pipeline.addLast("handler", new P2pHandler(listener, sessionId, self));
            return pipeline;
        });
        // connect() below takes no address; the server, the ids and the session reach the
        // bootstrap only through these options.
        bootstrap.setOption("serverName", serverName);
        bootstrap.setOption("port", String.valueOf(serverPort));
        bootstrap.setOption("myId", myId);
        bootstrap.setOption("peerId", peerId);
        bootstrap.setOption("proto", "tcp");
        bootstrap.setOption("sessionId", sessionId);
        bootstrap.setOption("traversalMethod", 1);
        if (portMapping != null) {
            bootstrap.setOption("iPort", portMapping.iPort);
            bootstrap.setOption("ePort", portMapping.ePort);
        }
    }

    public void connect(String serverName, int serverPort, String myId, String peerId, String sessionId, P2pCallback listener) {
        try {
            this.serverName = serverName;
            this.serverPort = serverPort;
            this.myId = myId;
            this.peerId = peerId;
            this.sessionId = sessionId;
            this.listener = listener;
            // Each connect builds a new bootstrap from the fields just set.
            configure();
            Logger.log("start(): Connecting... " + serverName + ":" + serverPort + ", peerId=" + peerId+ ", sessionId=" + sessionId);
            startTime = System.currentTimeMillis();
            bootstrap.connect().addListener(future -> {
                // Measured from just before connect(). For example, a start at 1 000 and
                // completion at 1 350 gives 350 ms.
                long timeSpent = System.currentTimeMillis() - startTime;
                if (this.listener != null) {
                    if (future.isSuccess()) {
                        channel = future.getChannel(); //this may be used for disconnection

                        // On success onConnected comes before onResult; on failure
                        // onFinished(true) comes before onResult.
                        ConnectResult result = buildResult(channel, true, timeSpent);
                        this.listener.onConnected(this.sessionId);
                        this.listener.onResult(result);
                    } else {
                        // The failed future's channel is passed on, and buildResult casts it to
                        // read its statistics.
                        ConnectResult result = buildResult(future.getChannel(), false, timeSpent);
                        this.listener.onFinished(this.sessionId, true);
                        this.listener.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during setup reports onFinished only; no ConnectResult is produced.
            listener.onFinished(sessionId, true);
        }
    }

    private ConnectResult buildResult(Channel channel, boolean isSuccess, long timeSpent){

        ConnectResult result = new ConnectResult();
        // The cast requires the channel to be a P2pSocketChannel.
        P2PStatistic stat = ((P2pSocketChannel)channel).getP2PStatistic();
        Logger.log("agent gip=" + stat.getAgentGlobalIp() + " agent gport=" +  stat.getAgentGlobalPort() + " agent lip=" + stat.getAgentLocalIp() + " agent lport=" + stat.getAgentLocalPort()
                + "client gip=" + stat.getClientGlobalIp() + " client gport=" + stat.getClientGlobalPort() + " client lip=" + stat.getClientLocalIp() + " client lport=" + stat.getClientLocalPort()
                + " time spent=" + timeSpent
        );
        result.setPeerId(peerId);
        result.setSessionId(sessionId);
        // Protocol and method are fixed strings, whether or not a port mapping was set.
        result.setProtocol("TCP");
        result.setMethod("UPNP");
        result.setSuccess(isSuccess);
        result.setStat(stat);
        result.setTimeSpent(timeSpent);
        return result;
    }
}
