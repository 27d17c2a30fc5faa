/*
 * Checks that ReloadJKS makes a running SslContextFactory pick up a keystore rewritten on disk. A
 * second GenerateSelfSignedJKS call replaces the file, but the factory keeps its loaded
 * certificate until ReloadJKS is given the wrapper that holds it.
 */
package com.ab.abkeystoressl;

import static com.ab.abkeystoressl.SelfSignedTest.openKeystore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4j.object.ServerWrapper;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloadJKSTest {

    @TempDir
    Path tmp;

    @Test
    void reloadJKS() throws Exception {
        ABKeystoreSSL ssl = new ABKeystoreSSL();
        ssl.Initialize(tmp.toString());
        String vault = tmp.resolve("vault").toString();
        assertTrue(ssl.GenerateSelfSignedJKS(tmp.toString(), "site", "storepw", "keypw", vault));
        SslContextFactory.Server factory = new SslContextFactory.Server();
        factory.setKeyStorePath(tmp.resolve("site.jks").toString());
        factory.setKeyStorePassword("storepw");
        factory.setKeyManagerPassword("keypw");
        // Starting the factory loads the keystore; getX509 reads from what was loaded, not from
        // the file.
        factory.start();
        ServerWrapper.SslContextFactoryWrapper sslConfiguration = new ServerWrapper.SslContextFactoryWrapper();
        sslConfiguration.setObject(factory);
        X509Certificate old = factory.getX509("identity").getCertificate();

        assertTrue(ssl.GenerateSelfSignedJKS(tmp.toString(), "site", "storepw", "keypw", vault));
        X509Certificate renewed = openKeystore(tmp.resolve("site.jks"), "storepw", "keypw");
        // Rewriting the file alone does not change the certificate the factory serves.
        assertEquals(old, factory.getX509("identity").getCertificate());
        ssl.ReloadJKS(sslConfiguration);
        assertEquals(renewed, factory.getX509("identity").getCertificate());
        factory.stop();
    }
}
