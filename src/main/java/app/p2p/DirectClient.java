/*
 * Direct connection to a peer over TCP (optionally with TLS) or over UDP, decoding RTP and ack
 * messages and reporting through a P2pCallback. connect() records the callback, the transport and
 * the session id. configure() then builds the matching bootstrap, whose pipeline passes these
 * values to a P2pHandler. The outcome goes to onConnected or onFinished with the session id.
 * Stopping goes through doStop to the base class's shared close-and-release logic.
 */
package app.p2p;

import util.log.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

public class DirectClient extends AbstractNettyClient {
    private Bootstrap bootstrap;
    private P2pCallback listener;
    /**
     * Kept and exposed through getRemoteAddress because on UDP the channel is only bound locally
     * and never connected to this address.
     */
    private SocketAddress remoteAddress;
    private String sessionId;
    private boolean useUdp = false;

    public DirectClient(String tag, boolean useSsl) {
        super(tag, useSsl);
    }

    @Override
    protected void configure() {
        super.configure();

        // useUdp must be set before configure() runs, as connect() does; it chooses between a
        // stream bootstrap and a datagram one.
        if (!useUdp) {
            bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                    Executors.newCachedThreadPool(), Executors.newCachedThreadPool()
            ));
        } else {
            bootstrap = new ConnectionlessBootstrap(new NioDatagramChannelFactory(Executors.newCachedThreadPool()));
        }

        final DirectClient self = this;
        bootstrap.setPipelineFactory(() -> {
            ChannelPipeline pipeline = Channels.pipeline();
            if (useSsl) {
                SSLEngine engine = SslContextHolder.getSslContext().createSSLEngine();
                engine.setUseClientMode(true);
                pipeline.addLast("ssl", new SslHandler(engine));
            }

            pipeline.addLast("decoder", new RtpDecoder());
            // Each pipeline gets a new handler, built with the callback and session id current at
            // that moment.
            pipeline.addLast("handler", new P2pHandler(listener, sessionId, self));
            return pipeline;
        });
        if (!useUdp) {
            bootstrap.setOption("tcpNoDelay", true);
            bootstrap.setOption("keepAlive", true);
            bootstrap.setOption("reuseAddress", true);
            // 7 000 ms for TCP connects.
            bootstrap.setOption("connectTimeoutMillis", "7000");
        } else {
            bootstrap.setOption("tcpNoDelay", true);
            bootstrap.setOption("reuseAddress", true);
            bootstrap.setOption("broadcast", "false");
        }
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

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isUdp() {
        return useUdp;
    }

    public void connect(final String host, final int port, final P2pCallback listener, boolean useUdp, String sessionId) {
        try {
            // These fields are set before configure() because the bootstrap choice and the
            // pipeline factory read them.
            this.listener = listener;
            this.useUdp = useUdp;
            this.sessionId = sessionId;
            configure();

            remoteAddress = new InetSocketAddress(host, port);
            System.out.println("Connecting... " + host + ":" + port);
            if (!this.useUdp) {
                ((ClientBootstrap) bootstrap).connect(remoteAddress).addListener(future -> {

                    if (this.listener != null) {
                        if (future.isSuccess()) {
                            channel = future.getChannel(); //this may be used for disconnection
                            if (useSsl) {
                                SslHandler sslHandler = (SslHandler) future.getChannel().getPipeline().get("ssl");
                                if (sslHandler != null) {

                                    Logger.log("start handshake (" + System.currentTimeMillis() + ") " + sslHandler.getEngine());

                                    // A failed handshake only writes a log line here. A successful
                                    // one is what triggers onConnected for TLS connections.
                                    sslHandler.handshake().addListener(handshakeFuture -> {
                                        Logger.log("handshake OpC " + handshakeFuture.isSuccess() + " (" + System.currentTimeMillis() + ")");
                                        if (!handshakeFuture.isSuccess()) {
                                            Logger.log("handshake failed(" + handshakeFuture.getCause() + ")");
                                        } else {
                                            this.listener.onConnected(this.sessionId);
                                        }
                                    });
                                }
                            } else {
                                this.listener.onConnected(this.sessionId);
                            }
                        } else {
                            // A failed TCP connect passes true as the second argument, the same
                            // value used for setup exceptions below.
                            this.listener.onFinished(this.sessionId, true);
                        }
                    }
                });
            } else {
                // Binds an ephemeral local port on all interfaces. Nothing is exchanged with the
                // remote side before onConnected is called.
                channel = ((ConnectionlessBootstrap) bootstrap).bind(new InetSocketAddress(0));
                this.listener.onConnected(this.sessionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Setup exceptions report onFinished with true, just as a failed TCP connect does.
            this.listener.onFinished(this.sessionId, true);
        }
    }
}
