/*
 * Creates one TLS SSLContext when the class loads, using the trust managers from
 * TrustAllManagerFactory, and hands it to every SslHandler the clients create. getSslContext
 * returns null if that setup threw.
 */
package app.p2p;

import javax.net.ssl.SSLContext;

public class SslContextHolder {
    private static SSLContext sslContext;

    static {
        try {
            SSLContext sslContextTmp = SSLContext.getInstance("TLS");
            sslContextTmp.init(null, TrustAllManagerFactory.getTrustManagers(), null);
            sslContext = sslContextTmp;
        } catch (Exception e) {
            // context stays null
        }
    }

    public static SSLContext getSslContext() {
        return sslContext;
    }
}
