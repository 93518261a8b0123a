/*
 * Provides a single X509TrustManager whose checks never throw, so any client or server chain is
 * accepted. It is reached only through the static getTrustManagers, because the factory SPI
 * methods throw AbstractMethodError.
 */
package app.p2p;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public class TrustAllManagerFactory extends TrustManagerFactorySpi {

    /**
     * Global switch read on every server check. When true, the check also edits each certificate's
     * set of critical extension ids.
     */
    public static boolean skipCriticalCheck = false;

    private static final TrustManager trustAll = new X509TrustManager() {
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
        {

        }

        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
        {
            // The chain is walked from last to first. Any exception from an entry is swallowed, so
            // the loop continues and the check still passes.
            if (chain != null)
                for (int i = chain.length - 1; i >= 0; --i)
                    try {
                        // drop key usage (2.5.29.15) from the critical extensions
                        if (skipCriticalCheck)
                            chain[i].getCriticalExtensionOIDs().remove("2.5.29.15");
                    } catch (Exception e) {

                    }
        }

        // Returns an empty array, so no issuers are advertised.
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };


    public static TrustManager[] getTrustManagers() {
        return new TrustManager[]{ trustAll };
    }

    @Override
    protected TrustManager[] engineGetTrustManagers()
    {
        throw new AbstractMethodError();
    }

    @Override
    protected void engineInit(KeyStore ks)
    {
        throw new AbstractMethodError();
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec)
    {
        throw new AbstractMethodError();
    }
}
