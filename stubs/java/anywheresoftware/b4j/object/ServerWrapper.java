package anywheresoftware.b4j.object;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for the B4J server library's ServerWrapper: only the SslConfiguration wrapper that
 * ABKeystoreSSL.ReloadJKS takes. A B4J program brings the real one; this file is left out of the
 * library's jar.
 */
public class ServerWrapper {

    /**
     * A B4J program's SslConfiguration: it holds the Jetty SslContextFactory of an HTTPS connector.
     */
    public static class SslContextFactoryWrapper {

        private SslContextFactory factory;

        /**
         * Sets the wrapped SslContextFactory.
         *
         * @param factory SslContextFactory
         */
        public void setObject(SslContextFactory factory) {
            this.factory = factory;
        }

        /**
         * Gets the wrapped SslContextFactory.
         *
         * @return SslContextFactory
         */
        public SslContextFactory getObject() {
            return factory;
        }
    }
}
