/*
 * Netty TCP client, optionally over TLS, that connects to a host, decodes Packets and reports to a
 * CxListener. connect() stores the listener, rebuilds the bootstrap through configure() and starts
 * the connect. The connect future, the optional TLS handshake and ClientHandler then lead either
 * to readiness (onDisconnected, via notifyIfReady) or to a numeric failure via notifyFailure. One
 * listener and one handler are shared by these paths, and notifyFailure and reset clear them so
 * late events are dropped. doStop tears down the timer, channel and bootstrap, and configure
 * recreates them on the next connect.
 */
package app.p2p;

import util.log.Logger;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ConnectTimeoutException;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class CxClient extends AbstractNettyClient
{
    private ClientBootstrap bootstrap;
    private CxListener listener;
    private ClientHandler handler;
    private long startTime = 0;
    /**
     * Set when the connect future completes without TLS or fails, or when the TLS handshake
     * succeeds; otherwise it keeps its earlier value.
     */
    private long handshakeTime = 0;
    private boolean connected = false;
    /**
     * Readiness gate for notifyIfReady. It is set when a pipeline is built without TLS, and after
     * a successful handshake with TLS.
     */
    private boolean sslPending = false;
    private final Object lock = new Object();
    /**
     * Shared by every pipeline's ReadTimeoutHandler. doStop stops it and sets it to null, and
     * configure then creates a new one.
     */
    private HashedWheelTimer idleTimer = new HashedWheelTimer();

    public CxClient(String _tag, boolean _useSsl) {
        super(_tag, _useSsl);
    }

    @Override
    protected void configure() {
        super.configure();
        if (idleTimer == null) {
            idleTimer = new HashedWheelTimer();
        }

        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()
        ));

        final CxClient self = this;
        bootstrap.setPipelineFactory(() -> {
            ChannelPipeline pipeline = Channels.pipeline();
            // 300 is in seconds: if nothing is read for five minutes, the handler raises an
            // exception that ClientHandler reports as failure code 100.
            pipeline.addLast("timeout", new ReadTimeoutHandler(idleTimer, 300));

            if (useSsl) {
                SSLEngine engine = SslContextHolder.getSslContext().createSSLEngine();
                engine.setUseClientMode(true);
                pipeline.addLast("ssl", new SslHandler(engine));
            } else {
                // Without TLS the channel is ready as soon as it connects, so this flag lets
                // ClientHandler.channelConnected trigger notifyIfReady right away.
                sslPending = true;
            }

            pipeline.addLast("decoder", new PacketDecoder());
            // The handler captures the listener when the pipeline is built, during the connect,
            // which is after connect() has stored the new listener.
            handler = new ClientHandler(listener, self);
            pipeline.addLast("handler", handler);
            return pipeline;
        });

        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("reuseAddress", true);
        // 10 000 ms. A timeout arrives as ConnectTimeoutException and maps to code 108 below.
        bootstrap.setOption("connectTimeoutMillis", "10000");
    }

    @Override
    public void releaseBootstrap() {
        super.releaseResources(bootstrap);
        bootstrap = null;
    }

    @Override
    protected void doStop() {
        Logger.log("CxClient::stopInThread()" +  " this:" + this  + " m_li=" + listener);

        // Code 0 tells a still-attached listener that the connection was closed. After reset() the
        // listener is already null, so nothing is sent.
        notifyFailure(0);
        if (idleTimer != null){
            idleTimer.stop();
            idleTimer = null;
        }

        super.stopAndRelease(bootstrap);
        bootstrap = null;
    }

    public void notifyIfReady() {
        // The lock makes the check and the set of connected atomic, so the listener gets
        // onDisconnected at most once per connect, even if both channelConnected and the handshake
        // listener call in.
        synchronized (lock) {
            if (listener == null)
                return;

            if (sslPending && !connected) {
                connected = true;
                listener.onDisconnected();
            }
        }
    }

    public long getHandshakeTime() {
        return handshakeTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void reset() {
        // Clearing the listener first turns the notifyFailure(0) inside doStop into a no-op, so
        // reset stops without reporting.
        listener = null;
        if (handler != null) {
            final ClientHandler h = handler;
            handler = null;
            h.detach();
        }

        doStop();
    }

    public void connect(final String host , final int port, final CxListener _listener) {

        try {
            synchronized (lock) {
                // connected is cleared under the lock so the new connection can signal readiness
                // again.
                connected = false;
            }
            listener = _listener;
            configure();

            Logger.log("start(): Connecting... " + host + ":" + port + " this:" + this + " m_li:" + listener);
            startTime = System.currentTimeMillis();
            bootstrap.connect(new InetSocketAddress(host, port)).addListener(future -> {

                // The listener is null when reset, stop or an earlier failure came first; the
                // outcome of this attempt is then ignored.
                if (listener == null)
                    return;

                if (future.isSuccess()) {
                    channel = future.getChannel(); //this may be used for disconnection
                    if (useSsl) {
                        SslHandler sslHandler = (SslHandler) future.getChannel().getPipeline().get("ssl");
                        if (sslHandler != null) {

                            Logger.log("start handshake (" + System.currentTimeMillis() + ") " + sslHandler.getEngine());

                            sslHandler.handshake().addListener(handshakeFuture -> {
                                Logger.log("handshake OpC " + handshakeFuture.isSuccess() + " (" + System.currentTimeMillis() + ")");
                                sslPending = false;
                                if (!handshakeFuture.isSuccess()) {
                                    Logger.log("handshake failed(" + handshakeFuture.getCause() + ")");
                                    sslPending = false;
                                    // 113 is the same code ClientHandler uses for an SSLException.
                                    notifyFailure(113);
                                } else {
                                    handshakeTime = System.currentTimeMillis();
                                    Logger.log("handshake success");
                                    // The flag was false until here for TLS pipelines, so this
                                    // notifyIfReady call is what reports a TLS connection as
                                    // ready.
                                    sslPending = true;
                                    notifyIfReady();
                                }
                            });
                        }
                    } else {
                        handshakeTime = System.currentTimeMillis();
                        Logger.log("non-SSL future completed");
                    }
                } else {
                    handshakeTime = System.currentTimeMillis();
                    Throwable e = future.getCause();
                    // Classes are compared exactly. For example, a ConnectException maps to 102,
                    // but an unlisted subclass of SocketException keeps the default 100, and a
                    // null cause also leaves 100.
                    int errCode = 100;
                    Logger.log("start() A 1");
                    if (e != null) {
                        Class c = e.getClass();
                        if (c == BindException.class) {
                            errCode = 101;
                        } else if (c == ConnectException.class) {
                            errCode = 102;
                        } else if (c == MalformedURLException.class) {
                            errCode = 103;
                        } else if (c == NoRouteToHostException.class) {
                            errCode = 104;
                        } else if (c == PortUnreachableException.class) {
                            errCode = 105;
                        } else if (c == ProtocolException.class) {
                            errCode = 106;
                        } else if (c == SocketException.class) {
                            errCode = 107;
                        } else if (c == SocketTimeoutException.class || c == ConnectTimeoutException.class) {
                            errCode = 108;
                        } else if (c == UnknownHostException.class) {
                            errCode = 109;
                        } else if (c == UnknownServiceException.class) {
                            errCode = 110;
                        } else if (c == URISyntaxException.class) {
                            errCode = 111;
                        }
                        e.printStackTrace();
                        Logger.log("start() A 2 errCode=%s", errCode);
                    }

                    notifyFailure(errCode);
                }
            });
        } catch (Exception e) {
            Logger.log("start() excep B 1");
            e.printStackTrace();
            Logger.log("start() excep B 2");

            // Any exception during setup, such as an out-of-range port rejected by
            // InetSocketAddress, is reported as 100.
            notifyFailure(100);
        }
    }

    private void notifyFailure(int errCode) {
        // The listener and handler are cleared before the callback runs, so a failure reached
        // again, from the callback or from the handler, finds them null. The handler is detached
        // only after the listener has been told.
        final CxListener li = listener;
        listener = null;

        final ClientHandler h = handler;
        handler = null;

        if (li != null)
            li.onFailure(errCode);

        if (h != null) {
            h.detach();
        }
    }
}
