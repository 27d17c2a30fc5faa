/*
 * Tests GenerateSelfSignedJKS and provides the keystore helpers that the other test classes
 * import. The helpers open a JKS file with the store password and read its key entry with the
 * manager password. This checks both that the passwords were applied separately and that the entry
 * exists.
 */
package com.ab.abkeystoressl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfSignedTest {

    @TempDir
    Path tmp;

    /** Loads the JKS file with the store password. */
    static KeyStore loadKeystore(Path jks, String storePassword) throws Exception {
        KeyStore ks = KeyStore.getInstance("jks");
        try (InputStream in = new FileInputStream(jks.toFile())) {
            ks.load(in, storePassword.toCharArray());
        }
        return ks;
    }

    /** Opens the JKS file with the store password and returns its one certificate. */
    static X509Certificate openKeystore(Path jks, String storePassword, String managerPassword) throws Exception {
        KeyStore ks = loadKeystore(jks, storePassword);
        // Takes the first alias, relying on the keystore holding a single entry.
        String alias = ks.aliases().nextElement();
        // getKey fails if the manager password is wrong, so this proves that the key entry uses
        // the manager password.
        assertTrue(ks.getKey(alias, managerPassword.toCharArray()) != null);
        return (X509Certificate) ks.getCertificate(alias);
    }

    @Test
    void generateSelfSignedJKS() throws Exception {
        ABKeystoreSSL ssl = new ABKeystoreSSL();
        ssl.Initialize(tmp.resolve("www").toString());
        String vault = tmp.resolve("vault").toString();

        assertTrue(ssl.GenerateSelfSignedJKS(tmp.toString(), "site", "storepw", "keypw", vault));
        X509Certificate cert = openKeystore(tmp.resolve("site.jks"), "storepw", "keypw");
        // Throws unless the certificate was signed by its own key, which is the proof that it is
        // self-signed.
        cert.verify(cert.getPublicKey());
        assertEquals(cert.getNotBefore().getTime(), ssl.GetNotBefore());
        assertEquals(cert.getNotAfter().getTime(), ssl.GetNotAfter());
        // The vault's range.times must match the getters, as two lines of epoch milliseconds.
        assertArrayEquals(new Object[]{ssl.GetNotBefore() + "", ssl.GetNotAfter() + ""},
                Files.readAllLines(tmp.resolve("vault/site/range.times")).toArray());

        // An empty vault path makes the call return false.
        assertFalse(ssl.GenerateSelfSignedJKS(tmp.toString(), "other", "storepw", "keypw", ""));
    }
}
