/*
 * Tests GenerateJKS against a local ACME server whose issuer name contains Pebble. One Jetty
 * server, started once for the class, serves the temp www folder on port 5002 so the server can
 * fetch the HTTP-01 challenge files the library writes there. Both tests share the temp directory,
 * the www folder and that server. Each test uses its own keystore name and vault so they do not
 * collide, and each checks the return value, the keystore, and the files in the vault.
 */
package com.ab.abkeystoressl;

import static com.ab.abkeystoressl.SelfSignedTest.loadKeystore;
import static com.ab.abkeystoressl.SelfSignedTest.openKeystore;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.objects.collections.List;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the Let's Encrypt stand-in (stubs/acme/start) and the JVM settings that pom.xml gives
 * surefire. The www folder is served on the stand-in's HTTP-01 port, as a B4J program serves its
 * static files folder.
 */
class GenerateJKSTest {

    @TempDir
    static Path tmp;

    static Server server;

    @BeforeAll
    static void serveWww() throws Exception {
        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        // Must match the port on which the ACME server fetches HTTP-01 challenges, or every order
        // fails its challenge.
        http.setPort(5002);
        server.addConnector(http);
        ResourceHandler files = new ResourceHandler();
        // The resource base must exist before the server starts.
        Files.createDirectories(tmp.resolve("www"));
        files.setResourceBase(tmp.resolve("www").toString());
        server.setHandler(files);
        server.start();
    }

    @AfterAll
    static void stopWww() throws Exception {
        server.stop();
    }

    /**
     * Builds a new list on each call, so the domain added at 283 does not reach other calls.
     */
    static List domains() {
        List domains = new List();
        domains.Initialize();
        domains.Add("example.test");
        domains.Add("www.example.test");
        return domains;
    }

    ABKeystoreSSL newLibrary() {
        ABKeystoreSSL ssl = new ABKeystoreSSL();
        // The library writes challenge files under this folder, which the server above serves.
        ssl.Initialize(tmp.resolve("www").toString());
        return ssl;
    }

    @Test
    void generateJKS() throws Exception {
        ABKeystoreSSL ssl = newLibrary();
        // These names decide which files appear in the vault; the loop at 235 checks for them.
        ssl.setUserKeyFile("account.pem");
        ssl.setDomainKeyFile("site.pem");
        ssl.setDomainCsrFile("site.req");
        ssl.setDomainChainFile("site-chain.pem");
        String dir = tmp.toString();
        String vault = tmp.resolve("vault").toString();
        File challenges = tmp.resolve("www/.well-known/acme-challenge").toFile();
        // Counts challenge files already left in the shared folder by the other test, so the check
        // below counts only this call's files.
        int left = challenges.exists() ? challenges.list().length : 0;

        // Staging order (production false), not forced.
        assertTrue(ssl.GenerateJKS(domains(), dir, "site", "storepw", "keypw", false, vault, false));
        X509Certificate cert = openKeystore(tmp.resolve("site.jks"), "storepw", "keypw");
        // Each alternative name is a dNSName entry (type 2), in the order the domains were added.
        assertEquals("[[2, example.test], [2, www.example.test]]", cert.getSubjectAlternativeNames().toString());
        assertTrue(cert.getIssuerX500Principal().getName().contains("Pebble"), cert.getIssuerX500Principal().getName());
        Path site = tmp.resolve("vault/site");
        // The key entry holds the whole chain of the chain file, so the server sends its issuer too.
        Certificate[] chain = loadKeystore(tmp.resolve("site.jks"), "storepw").getCertificateChain("identity");
        String chainFile = new String(Files.readAllBytes(site.resolve("site-chain.pem")));
        // Splitting on the marker gives one more part than there are certificates. For example,
        // two PEM blocks give three parts, so the chain must hold 2.
        assertEquals(chainFile.split("BEGIN CERTIFICATE").length - 1, chain.length);
        assertTrue(chain.length > 1);
        for (String name : new String[]{"account.pem", "site.pem", "site.req", "site-chain.pem"}) {
            assertTrue(Files.exists(site.resolve(name)), name);
        }
        assertEquals(cert.getNotBefore().getTime(), ssl.GetNotBefore());
        // range.times holds notBefore, then notAfter, as epoch milliseconds, one per line.
        assertArrayEquals(new Object[]{ssl.GetNotBefore() + "", ssl.GetNotAfter() + ""},
                Files.readAllLines(site.resolve("range.times")).toArray());
        // Two challenge files were written; only the last one handled is removed.
        assertEquals(left + 1, challenges.list().length);

        // With an empty vault path the call reports failure by returning false.
        assertFalse(ssl.GenerateJKS(domains(), dir, "other", "storepw", "keypw", false, "", false));
    }

    @Test
    void renewsOnlyWhenDueOrForced() throws Exception {
        ABKeystoreSSL ssl = newLibrary();
        String dir = tmp.toString();
        String vault = tmp.resolve("renewals").toString();
        Path jks = tmp.resolve("renew.jks");
        Path times = tmp.resolve("renewals/renew/range.times");
        assertTrue(ssl.GenerateJKS(domains(), dir, "renew", "storepw", "keypw", false, vault, false));
        byte[] first = Files.readAllBytes(jks);
        X509Certificate original = openKeystore(jks, "storepw", "keypw");

        // A second call for a certificate that is not yet due returns false and leaves the
        // keystore byte for byte unchanged.
        assertFalse(ssl.GenerateJKS(domains(), dir, "renew", "storepw", "keypw", false, vault, false));
        assertArrayEquals(first, Files.readAllBytes(jks));

        // Moved 61 days back, the certificate is due; this order goes to the production name.
        long notBefore = Long.parseLong(Files.readAllLines(times).get(0)) - TimeUnit.DAYS.toMillis(61);
        // Rewrites both lines in the same format the library wrote, keeping notAfter, so only the
        // start date decides that a renewal is due.
        Files.write(times, (notBefore + "\n" + ssl.GetNotAfter() + "\n").getBytes());
        assertTrue(ssl.GenerateJKS(domains(), dir, "renew", "storepw", "keypw", true, vault, false));
        X509Certificate renewed = openKeystore(jks, "storepw", "keypw");
        assertNotEquals(original.getSerialNumber(), renewed.getSerialNumber());

        // The force flag renews even though the certificate was renewed just before.
        assertTrue(ssl.GenerateJKS(domains(), dir, "renew", "storepw", "keypw", false, vault, true));
        X509Certificate forced = openKeystore(jks, "storepw", "keypw");
        assertNotEquals(renewed.getSerialNumber(), forced.getSerialNumber());

        // Not due, but the .jks is missing.
        Files.delete(jks);
        assertTrue(ssl.GenerateJKS(domains(), dir, "renew", "storepw", "keypw", false, vault, false));
        assertNotEquals(forced.getSerialNumber(), openKeystore(jks, "storepw", "keypw").getSerialNumber());

        // A forced renewal whose new domain fails its challenge (the www folder is not served)
        // keeps the working keystore.
        byte[] working = Files.readAllBytes(jks);
        // Its www folder is not the one the server serves, so the challenge for the added domain
        // cannot be fetched.
        ABKeystoreSSL unserved = new ABKeystoreSSL();
        unserved.Initialize(tmp.resolve("unserved").toString());
        List more = domains();
        more.Add("new.example.test");
        assertFalse(unserved.GenerateJKS(more, dir, "renew", "storepw", "keypw", false, vault, true));
        assertArrayEquals(working, Files.readAllBytes(jks));
    }
}
