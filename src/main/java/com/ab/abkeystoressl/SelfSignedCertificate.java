package com.ab.abkeystoressl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * Makes a JKS keystore holding a new RSA key and a self-signed certificate for it, so that a
 * server has a keystore to start with before a Let's Encrypt certificate is fetched.
 */
class SelfSignedCertificate {

    private static final long VALID_DAYS = 365;

    /** The certificate's start of validity, set by createCertificate. */
    Date notBefore;

    /** The certificate's end of validity, set by createCertificate. */
    Date notAfter;

    /**
     * Creates dir/keyStoreFileNameNoExtension.jks with one key entry and its self-signed
     * certificate, valid from now for VALID_DAYS days.
     *
     * @param dir String - The JKS directory
     * @param keyStoreFileNameNoExtension String - The keystore filename without extension
     * @param keyStorePassword String - Protects the keystore file
     * @param keyManagerPassword String - Protects the key entry
     * @throws Exception if the key, the certificate or the keystore could not be made
     */
    void createCertificate(String dir, String keyStoreFileNameNoExtension, String keyStorePassword, String keyManagerPassword) throws Exception {
        KeyPair keyPair = KeyPairUtils.createKeyPair(ABKeystoreSSL.KEY_SIZE);

        // X.509 dates hold whole seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        X500Name subject = new X500Name("CN=localhost");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now), new Date(now + TimeUnit.DAYS.toMillis(VALID_DAYS)),
                subject, keyPair.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        // As in the Let's Encrypt keystore, the store password protects the file and the manager
        // password the key entry.
        KeyStore ksjks = KeyStore.getInstance("jks");
        ksjks.load(null, keyStorePassword.toCharArray());
        ksjks.setKeyEntry("identity", keyPair.getPrivate(), keyManagerPassword.toCharArray(),
                new java.security.cert.Certificate[]{certificate});
        try (OutputStream out = new FileOutputStream(new File(dir, keyStoreFileNameNoExtension + ".jks"))) {
            ksjks.store(out, keyStorePassword.toCharArray());
        }

        notBefore = certificate.getNotBefore();
        notAfter = certificate.getNotAfter();
    }
}
