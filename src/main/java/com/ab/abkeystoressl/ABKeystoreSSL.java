package com.ab.abkeystoressl;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4j.object.ServerWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Challenge;
import org.shredzone.acme4j.challenge.Dns01Challenge;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

@BA.Version(1.08f)
@BA.ShortName("ABKeystoreSSL")
@BA.DesignerName("Build 20210315")
@BA.Author("Sample Author")
public class ABKeystoreSSL {

    private File challengeFile = null;

    private boolean UsesVault = false;

    /**
     * These fields are static, so every instance shares them. Only VAULT has an initial value; the
     * key, CSR and chain files stay null until GenerateJKS assigns them, and fetchCertificate
     * relies on that.
     */
    private static File USER_KEY_FILE, DOMAIN_KEY_FILE, DOMAIN_CSR_FILE, DOMAIN_CHAIN_FILE, VAULT = new File("vault");
    private static final ChallengeType CHALLENGE_TYPE = ChallengeType.HTTP;
    static final int KEY_SIZE = 2048;
    private Date notBefore = new Date();
    private Date notAfter = new Date();
    private static String WWWFolder = "";
    private static String USER_KEY_FILENAME = "user.key";
    private static String DOMAIN_KEY_FILENAME = "domain.key";
    private static String DOMAIN_CSR_FILENAME = "domain.csr";
    private static String DOMAIN_CHAIN_FILENAME = "domain-chain.crt";

    /**
     * You should set the user.key file name if "user.key" is not
     * suitable
     *
     * @param name String
     */
    public void setUserKeyFile(String name) {
        // This writes a static field, so the name applies to all instances of the class.
        USER_KEY_FILENAME = name;
    }

    /**
     * You should set the domain.key file name if "domain.key" is not
     * suitable
     *
     * @param name String
     */
    public void setDomainKeyFile(String name) {
        DOMAIN_KEY_FILENAME = name;
    }
    
    /**
     * You should set the domain.csr file name if "domain.csr" is not
     * suitable
     *
     * @param name String
     */
    public void setDomainCsrFile(String name) {
        DOMAIN_CSR_FILENAME = name;
    }

    /**
     * You should set the domain-chain.crt file name if "domain-chain.crt" is not
     * suitable
     *
     * @param name String
     */
    public void setDomainChainFile(String name) {
        DOMAIN_CHAIN_FILENAME = name;
    }
    
    
    /**
     * Should be called before any other routines of the library.
     *
     * @param wwwFolder String - The full path to the www directory
     */
    public void Initialize(String wwwFolder) {
        // Security.addProvider returns -1 and adds nothing when a provider with that name is
        // already installed, so calling Initialize repeatedly is harmless here.
        Security.addProvider(new BouncyCastleProvider());
        // WWWFolder is static, and it is the root under which HTTP-01 challenge files are written.
        WWWFolder = wwwFolder;
    }

    /**
     *
     * @param dir String - Your JKS directory
     * @param keyStoreFileNameNoExtension String - The keystore filename without
     * extension
     * @param keyStorePassword String
     * @param keyManagerPassword String
     * @param vault String - The vault location, must not be empty. A file that
     * contains the certificate millisecond range is stored in it.
     * @return True or False
     */
    public boolean GenerateSelfSignedJKS(String dir, String keyStoreFileNameNoExtension, String keyStorePassword, String keyManagerPassword, String vault) {
        UsesVault = false;
        SelfSignedCertificate signedCertificate = new SelfSignedCertificate();
        try {
            signedCertificate.createCertificate(dir, keyStoreFileNameNoExtension, keyStorePassword, keyManagerPassword);
        } catch (Exception e) {
            // CreateCertificate failed:
            e.printStackTrace();
            return false;
        }
        notBefore = signedCertificate.notBefore;
        notAfter = signedCertificate.notAfter;
        /*---------------------------------------------*/
        /* Saving times in the vault                   */
        /*---------------------------------------------*/
        if (!vault.equals("")) {
            UsesVault = true;
            // A separator is appended so the keystore name becomes a subfolder. For example,
            // "keys" with "mysite" gives "keys/mysite".
            if (!(vault.endsWith("/") || vault.endsWith("\\"))) vault += "/";
            vault += keyStoreFileNameNoExtension;
            VAULT = new File(vault);
            // If the vault directory does not exist, create it.
            if (!VAULT.exists())
                VAULT.mkdirs();

            BufferedWriter writer = null;
            // range.times holds two lines, the notBefore and notAfter times in epoch milliseconds.
            // GenerateJKS reads it back in the same order.
            File rangeTimesFile = new File(vault + "/range.times");
            try {
                writer = new BufferedWriter(new FileWriter(rangeTimesFile));
                // Saving the range time in the vault
                writer.write(GetNotBefore() + "\n");
                writer.write(GetNotAfter() + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // writer is still null if the FileWriter could not be opened. The empty catch
                    // absorbs that case as well as a failing close.
                    writer.close();
                } catch (Exception e) {
                }
            }
            BA.Log("Key files saved in the vault: " + vault);
            // The expiry is formatted in the JVM's default time zone.
            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            String d = simpleDateFormat.format(notAfter);
            BA.Log("Expires: " + d);

            return true;
        } else {
            BA.LogError("Vault can not be empty!");
            return false;
        }
    }

    /**
     *
     * @param myDomains List - A List of your domains
     * @param dir String - Your JKS directory
     * @param keyStoreFileNameNoExtension String - The keystore filename without
     * extension
     * @param keyStorePassword String
     * @param keyManagerPassword String
     * @param forProduction True: For Production Usage
     *
     * False: Use the staging server - for testing purpose to avoid Let's
     * Encrypt throttling limit
     * @param vault String - The vault location, must not be empty. It stores the
     * key files in the vault location, adding a file that contains the
     * certificate millisecond range.
     * @param ForceGenerate boolean - Renew the certificate even if the one in
     * the vault is less than 60 days old.
     * @return True or False
     */
    public boolean GenerateJKS(List myDomains,
            String dir,
            String keyStoreFileNameNoExtension,
            String keyStorePassword,
            String keyManagerPassword,
            boolean forProduction, String vault, boolean ForceGenerate) {
        UsesVault = false;
        // If <yoursite>.jks does not exist, ForceGenerate
        File jksFile = new File(dir, keyStoreFileNameNoExtension + ".jks");
        // Without an existing .jks there is nothing to keep serving, so the 60-day check on
        // range.times is bypassed.
        if (!jksFile.exists() && !ForceGenerate) {
            BA.LogError(keyStoreFileNameNoExtension + ".jks not yet created. Force Generate enabled.");
            ForceGenerate = true;
        }

        if (!vault.equals("")) {
            UsesVault = true;
            if (!(vault.endsWith("/") || vault.endsWith("\\"))) vault += "/";
            vault += keyStoreFileNameNoExtension;
            VAULT = new File(vault);
            // If the vault directory does not exist, create it.
            if (!VAULT.exists())
                VAULT.mkdirs();
            // See if the range.times file exists in it, and read it.
            File rangeTimesFile = new File(vault + "/range.times");
            BufferedReader reader = null;
            long notBeforeLng = 0;
            long notAfterLng = 0;
            // If range.times is missing, has fewer than two lines, or holds non-numeric text,
            // parsing throws. The exception is only printed, and control falls through to fetching
            // a new certificate, so a damaged file never blocks renewal.
            if (rangeTimesFile.exists()) {
                try {
                    reader = new BufferedReader(new FileReader(rangeTimesFile));

                    String s1 = reader.readLine();
                    String s2 = reader.readLine();

                    notBeforeLng = Long.parseLong(s1);
                    notAfterLng = Long.parseLong(s2);

                    // These set the instance's existing Date objects in place, so GetNotBefore and
                    // GetNotAfter report the stored range even when no renewal happens.
                    notBefore.setTime(notBeforeLng);
                    notAfter.setTime(notAfterLng);

                    // Check if we need to renew the certificate.
                    Date now = new Date();

                    // The renewal point is notBefore plus 60 days in the system time zone. For
                    // example, a certificate valid from March 1 is skipped until April 30, unless
                    // ForceGenerate is set.
                    LocalDateTime localDateTime = notBefore.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    // Generate new certificates if more than 60 days old
                    localDateTime = localDateTime.plusDays(60);
                    Date renewalDate = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

                    // Renewal is skipped only when it is not yet due and generation is not forced.
                    // Returning false then means that nothing new was written.
                    if ((now.getTime() < renewalDate.getTime()) && !ForceGenerate) {
                        BA.Log("Not yet needed to renew the certificate...");
                        String pattern = "yyyy-MM-dd HH:mm:ss";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                        String d = simpleDateFormat.format(notAfter);
                        BA.Log("Expires: " + d);
                        // Both exits from the vault branch set Jetty's logger to StdErrLog.
                        Log.setLog(new StdErrLog());
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Get the files from the vault            
            USER_KEY_FILE = new File(vault, USER_KEY_FILENAME);
            DOMAIN_KEY_FILE = new File(vault, DOMAIN_KEY_FILENAME);
            DOMAIN_CSR_FILE = new File(vault, DOMAIN_CSR_FILENAME);
            DOMAIN_CHAIN_FILE = new File(vault, DOMAIN_CHAIN_FILENAME);

            boolean Success = false;
            try {
                // Only AcmeException and IOException are absorbed here, and they make the method
                // return false. Runtime exceptions from the ACME calls propagate to the caller.
                Success = fetchCertificate(myDomains, dir,
                        keyStoreFileNameNoExtension,
                        keyStorePassword,
                        keyManagerPassword,
                        forProduction);
            } catch (AcmeException | IOException e) {
                // fetchCertificate failed
            }
            /*---------------------------------------------*/
            /* Saving new times in the vault               */
            /*---------------------------------------------*/
            if (Success && UsesVault) {
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(rangeTimesFile));
                    // Saving the range time in the vault
                    writer.write(GetNotBefore() + "\n");
                    writer.write(GetNotAfter() + "\n");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
                BA.Log("Key files saved in the vault: " + vault);
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String d = simpleDateFormat.format(notAfter);
                BA.Log("Expires: " + d);
            }
            Log.setLog(new StdErrLog());
            return Success;
        } else {
            BA.LogError("Vault can not be empty!");
            return false;
        }
    }

    /**
     * Reloads the keystore of the given SSL configuration.
     * @param SslConfiguration SSL Configuration.
     */
    public void ReloadJKS(ServerWrapper.SslContextFactoryWrapper SslConfiguration) {
        // The empty consumer changes nothing; reload re-reads the keystore from the path already
        // configured on the factory.
        try {
            ((SslContextFactory) SslConfiguration.getObject()).reload(sfc -> {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the certificate creation date
     *
     * @return notBefore
     */
    public long GetNotBefore() {
        return notBefore.getTime();
    }

    /**
     * Get the certificate expiration date
     *
     * @return notAfter
     */
    public long GetNotAfter() {
        return notAfter.getTime();
    }

    /**
     * Generates a certificate for the given domains. Also takes care for the
     * registration process.
     *
     * @param myDomains The domains to get a certificate for.
     * @throws IOException if the certificate or key file could not be written.
     * @throws AcmeException if the certificate could not be ordered
     */
    private boolean fetchCertificate(List myDomains,
            String dir,
            String keyStoreFileNameNoExtension,
            String keyStorePassword,
            String keyManagerPassword,
            boolean forProduction) throws IOException, AcmeException {
        Collection<String> domains = new ArrayList<String>();
        // Every element must be a String. Any other element type throws ClassCastException before
        // anything is deleted.
        for (int i = 0; i < myDomains.getSize(); i++) {
            domains.add((String) myDomains.Get(i));
        }

        // Delete the temporary keystore file in .pkcs12 format if exists                        
        File pkcs12File = new File(dir, keyStoreFileNameNoExtension + ".pkcs12");
        if (pkcs12File.exists())
            pkcs12File.delete();
        File jksFile = new File(dir, keyStoreFileNameNoExtension + ".jks");

        // Load or create a key pair for the user's account
        KeyPair userKeyPair = loadOrCreateUserKeyPair();

        // Create a session for Let's Encrypt.
        // Use "acme://letsencrypt.org" for production server
        String Staging = "";
        if (!forProduction) Staging = "/staging";
        Session session = new Session("acme://letsencrypt.org" + Staging);

        // Get the ACME account, registering a new one if not already existing
        Account acct = findOrRegisterAccount(session, userKeyPair);

        // Load or create a key pair for the domains. 
        KeyPair domainKeyPair = loadOrCreateDomainKeyPair();

        // Order the certificate
        Order order = acct.newOrder().domains(domains).create();

        // Perform all required authorizations
        for (Authorization auth : order.getAuthorizations()) {
            // authorize throws only when no challenge is found. A failed, timed-out or interrupted
            // challenge returns normally, and the order then continues to execute.
            authorize(auth);
        }

        // Generate a CSR for all of the domains, and sign it with the domain key pair.
        CSRBuilder csrb = new CSRBuilder();
        csrb.addDomains(domains);
        csrb.sign(domainKeyPair);

        // Write the CSR to a file, for later use.
        try (Writer out = new FileWriter(DOMAIN_CSR_FILE)) {
            csrb.write(out);
        }

        // Order the certificate
        order.execute(csrb.getEncoded());

        // Wait for the order to complete
        try {
            // The loop polls at most 10 times, 3 s apart, so the wait is about 30 s in all.
            int attempts = 10;
            while (order.getStatus() != Status.VALID && attempts-- > 0) {
                // Check for a failed order
                if (order.getStatus() == Status.INVALID) {
                    BA.LogError("Order has failed, reason: " + order.getError());
                    return false;
                }
                // Wait for a few seconds
                Thread.sleep(3000L);
                // Then update the status
                order.update();
            }
        } catch (InterruptedException ex) {
            BA.LogError("interrupted " + ex);
            Thread.currentThread().interrupt();
            return false;
        }
        if (order.getStatus() != Status.VALID) {
            BA.LogError("Order has not completed, status: " + order.getStatus());
            return false;
        }

        // Get the certificate
        Certificate certificate = order.getCertificate();
        // Write the certificate to a file, for later use.
        try (FileWriter fw = new FileWriter(DOMAIN_CHAIN_FILE)) {
            certificate.writeCertificate(fw);
        }

        // These replace the instance's Date objects with the issued certificate's validity, and
        // the vault branch then saves those values.
        notBefore = certificate.getCertificate().getNotBefore();
        notAfter = certificate.getCertificate().getNotAfter();

        // These loops copy each password into a char array, character for character. Empty
        // passwords give zero-length arrays.
        char[] chStore = new char[keyStorePassword.length()];
        for (int i = 0; i < keyStorePassword.length(); i++) {
            chStore[i] = keyStorePassword.charAt(i);
        }
        char[] chManager = new char[keyManagerPassword.length()];
        for (int i = 0; i < keyManagerPassword.length(); i++) {
            chManager[i] = keyManagerPassword.charAt(i);
        }

        try {
            createIdentityStore(DOMAIN_CHAIN_FILE.toPath(), DOMAIN_KEY_FILE.toPath(), pkcs12File.toPath(), chStore);
            KeyStore kspkcs12 = KeyStore.getInstance("pkcs12");
            KeyStore ksjks = KeyStore.getInstance("jks");

            // The store password protects the PKCS#12 file and its key entry, and it is also used
            // to save the JKS file. The manager password only protects each copied key entry
            // inside the JKS.
            try (InputStream in = new FileInputStream(pkcs12File)) {
                kspkcs12.load(in, chStore);
            }
            // Loading from null creates an empty JKS keystore.
            ksjks.load(null, chStore);

            Enumeration<String> eAliases = kspkcs12.aliases();
            int n = 0;
            while (eAliases.hasMoreElements()) {
                String strAlias = eAliases.nextElement();
                BA.LogError("Alias " + (n++) + ": " + strAlias);

                // Only key entries are copied, with their chains. createIdentityStore writes
                // exactly one, under the alias "identity".
                if (kspkcs12.isKeyEntry(strAlias)) {
                    BA.LogError("Adding key for alias " + strAlias);
                    Key key = kspkcs12.getKey(strAlias, chStore);

                    java.security.cert.Certificate[] chain =
                            kspkcs12.getCertificateChain(strAlias);

                    ksjks.setKeyEntry(strAlias, key, chManager, chain);
                }
            }
            // force Generating; the working keystore stays until the new one is ready to be written.
            if (jksFile.exists()) {
                jksFile.delete();
            }
            OutputStream out = new FileOutputStream(jksFile);
            // The JKS file is protected with the keystore password, while the key entries use the
            // manager password.
            ksjks.store(out, chStore);
            out.close();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }

        // httpChallenge reassigns challengeFile for every authorization, so only the file of the
        // last one handled is removed here.
        if ((challengeFile != null) && challengeFile.exists()) {
            BA.Log("Removing temporary challenge file: " + challengeFile.getAbsolutePath());
            challengeFile.delete();
        }

        if ((pkcs12File != null) && pkcs12File.exists())
            pkcs12File.delete();

        BA.Log("Success! The certificate for domains has been generated!");
        BA.Log("Certificate location: " + jksFile.getAbsolutePath());
        // Losing this key file loses access to the ACME account, as the log message states.
        BA.LogError("Keep the " + USER_KEY_FILE.getName() + " key pair file in a safe place! In a production environment, you will not be able to access your account again if you should lose the key pair.");

        return true;
    }

    /**
     * Loads a user key pair from {@link #USER_KEY_FILE}. If the file does not
     * exist, a new key pair is generated and saved.
     * <p>
     * Keep this key pair in a safe place! In a production environment, you will
     * not be able to access your account again if you should lose the key
     * pair.
     *
     * @return User's {@link KeyPair}.
     */
    private KeyPair loadOrCreateUserKeyPair() throws IOException {
        // This key pair identifies the ACME account. If the file is missing, a new key is created
        // and written, and it registers a new account.
        if (USER_KEY_FILE.exists()) {
            // If there is a key file, read it
            try (FileReader fr = new FileReader(USER_KEY_FILE)) {
                return KeyPairUtils.readKeyPair(fr);
            }
        } else {
            // If there is none, create a new key pair and save it
            KeyPair userKeyPair = KeyPairUtils.createKeyPair(KEY_SIZE);
            try (FileWriter fw = new FileWriter(USER_KEY_FILE)) {
                KeyPairUtils.writeKeyPair(userKeyPair, fw);
            }
            return userKeyPair;
        }
    }

    /**
     * Loads a domain key pair from {@link #DOMAIN_KEY_FILE}. If the file does
     * not exist, a new key pair is generated and saved.
     *
     *
     * @return Domain {@link KeyPair}.
     */
    private KeyPair loadOrCreateDomainKeyPair() throws IOException {
        if (DOMAIN_KEY_FILE.exists()) {
            try (FileReader fr = new FileReader(DOMAIN_KEY_FILE)) {
                return KeyPairUtils.readKeyPair(fr);
            }
        } else {
            KeyPair domainKeyPair = KeyPairUtils.createKeyPair(KEY_SIZE);
            try (FileWriter fw = new FileWriter(DOMAIN_KEY_FILE)) {
                KeyPairUtils.writeKeyPair(domainKeyPair, fw);
            }
            return domainKeyPair;
        }
    }

    /**
     * Finds your {@link Account} at the ACME server. It will be found by your
     * user's public key. If your key is not known to the server yet, a new
     * account will be created.
     *
     * @param session {@link Session} to bind with
     * @return {@link Account}
     */
    private Account findOrRegisterAccount(Session session, KeyPair accountKey) throws AcmeException {
        // Fetch the terms of service; they are agreed to without asking.
        session.getMetadata().getTermsOfService();
        // For a key the server already knows, create returns the existing account instead of
        // registering a second one.
        Account account = new AccountBuilder()
                .agreeToTermsOfService()
                .useKeyPair(accountKey)
                .create(session);
        BA.Log("Registered a user, URL: " + account.getLocation());
        return account;
    }

    /**
     *
     * Authorize a domain. It will be associated with your account, so you will
     * be able to retrieve a signed certificate for the domain later.
     *
     * @param auth {@link Authorization} to perform
     */
    private void authorize(Authorization auth) throws AcmeException {
        BA.Log("Authorization for domain " + auth.getIdentifier().getDomain());
        // If the authorization has been validated, there is nothing to do
        if (auth.getStatus() == Status.VALID) {
            BA.LogError("The authorization is already valid. No need to process a challenge.");
            return;
        }

        // Find the desired challenge and prepare it.
        Challenge challenge = null;
        switch (CHALLENGE_TYPE) {
            case HTTP:
                challenge = httpChallenge(auth);
                break;
            case DNS:
                challenge = dnsChallenge(auth);
                break;
        }

        if (challenge == null) {
            BA.LogError("No challenge found.");
            throw new AcmeException("No challenge found.");
        }

        // If the challenge has already been verified, there's no need to execute it again.
        if (challenge.getStatus() == Status.VALID) {
            BA.LogError("Challenge already verified, there's no need to execute it again.");
            return;
        }

        // Now trigger the challenge.
        challenge.trigger();

        // Poll for the challenge to complete.
        try {
            int attempts = 10;
            while (challenge.getStatus() != Status.VALID && attempts-- > 0) {
                // Did the authorization fail?
                if (challenge.getStatus() == Status.INVALID) {
                    BA.LogError("Challenge has failed, reason: " + challenge.getError());
                    return;
                }

                // Wait for a few seconds
                Thread.sleep(3000L);

                // Then update the status
                challenge.update();
            }
        } catch (InterruptedException ex) {
            BA.LogError("interrupted" + ex);
            // The interrupt flag is restored. In fetchCertificate, the next Thread.sleep in the
            // order loop then throws at once, and that method returns false.
            Thread.currentThread().interrupt();
        }

        // All reattempts are used up and there is still no valid authorization?
        if (challenge.getStatus() != Status.VALID) {
            BA.LogError("Failed to pass the challenge for domain "
                    + auth.getIdentifier().getDomain() + ", ... Giving up.");
            return;
        }

        BA.Log("Challenge has been completed.\nYou can remove the resource again now.");
    }

    /**
     * Prepares a HTTP challenge. The verification of this challenge expects a
     * file with a certain content to be reachable at a given path under the
     * domain to be tested.
     * <p>
     * The file is written below the www folder set in Initialize.
     *
     * @param auth {@link Authorization} to find the challenge in
     * @return {@link Challenge} to verify
     */
    protected Challenge httpChallenge(Authorization auth) throws AcmeException {
        // Find a single http-01 challenge 
        Http01Challenge challenge = auth.findChallenge(Http01Challenge.class);
        if (challenge == null) {
            BA.LogError("Found no http-01 challenge, don't know what to do...");
            return challenge;
        }

        // Output the challenge
        BA.Log("Reachable at: " + "http://" + auth.getIdentifier().getDomain() + "/.well-known/acme-challenge/" + challenge.getToken());
        BA.Log("File name: " + challenge.getToken());
        BA.Log("Content: " + challenge.getAuthorization());

        // Create the file
        BufferedWriter writer = null;
        // The directory is created first, then the same field is pointed at the token file inside
        // it. The file must be served over plain HTTP at /.well-known/acme-challenge/<token>.
        challengeFile = new File(WWWFolder + "/.well-known/acme-challenge/");
        // If the challenge directory does not exist, create it.
        if (!challengeFile.exists())
            challengeFile.mkdirs();
        challengeFile = new File(WWWFolder + "/.well-known/acme-challenge/" + challenge.getToken());
        BA.Log("Creating temporary challenge file: " + challengeFile.getAbsolutePath());
        try {
            writer = new BufferedWriter(new FileWriter(challengeFile));
            // The content is the key authorization alone, with no trailing newline.
            writer.write(challenge.getAuthorization());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        return challenge;
    }

    /**
     * Prepares a DNS challenge.
     * <p>
     * This outputs instructions that need to be executed manually.
     *
     *
     * @param auth {@link Authorization} to find the challenge in
     * @return {@link Challenge} to verify
     */
    protected Challenge dnsChallenge(Authorization auth) throws AcmeException {
        // Find a single dns-01 challenge
        Dns01Challenge challenge = auth.findChallenge(Dns01Challenge.TYPE);
        if (challenge == null) {
            BA.LogError("Found no dns-01 challenge, don't know what to do...");
            return challenge;
        }
        // Output the challenge
        BA.Log("Please create a TXT record:");
        // The record value is the challenge digest, placed under the _acme-challenge label of the
        // domain.
        BA.Log("_acme-challenge." + auth.getIdentifier().getDomain() + ". IN TXT " + challenge.getDigest());
        return challenge;
    }

    /**
     * Creates a PKCS#12 keystore from a certificate file.
     * <p>
     * The keystore contains a single certificate entry, the first certificate
     * read from the file. Use this type of keystore if you want to initialize a
     * {@link KeyStore} instance as truststore.
     *
     * @param certificate Certificate file
     * @param keystore PKCS#12 keystore to write
     * @param password password to protect the keystore. May be {@code null} if
     * the keystore is not secured.
     * @throws IOException if a file could not be accessed
     * @throws GeneralSecurityException if the certificate could not be read or
     * if there was an error converting it to truststore format
     */
    protected void createTrustStore(Path certificate, Path keystore, char[] password) throws IOException, GeneralSecurityException {
        java.security.cert.Certificate root;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (InputStream is = Files.newInputStream(certificate)) {
            // Only the first certificate in the file is read; any further certificates are
            // ignored.
            root = cf.generateCertificate(is);
        }
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        pkcs12.setCertificateEntry("root", root);
        // CREATE_NEW makes this throw if the target file already exists.
        try (OutputStream os = Files.newOutputStream(keystore, StandardOpenOption.CREATE_NEW)) {
            pkcs12.store(os, password);
        }
    }

    /**
     * Creates a PKCS#12 keystore from a private key and a certificate.
     * <p>
     * The keystore contains a single private key entry with the certificate
     * chain read from the certificate file. Use this type of keystore if
     * you want to initialize a {@link KeyStore} instance for use in a web server
     * context.
     * <p>
     * Private key must be an unencrypted RSA key in PKCS#8 format. It may be a
     * plain text PEM in ASCII format, or an encoded sequence in binary format.
     *
     * @param certificate Certificate file
     * @param key private key in PKCS#8 format.
     * @param keystore PKCS#12 keystore to write
     * @param password password to protect the keystore and the key entry.
     * @throws IOException if a file could not be accessed
     * @throws GeneralSecurityException if the key or certificate could not be
     * read or if there was an error converting them to keystore format
     */
    protected void createIdentityStore(Path certificate, Path key, Path keystore, char[] password) throws IOException, GeneralSecurityException {
        // The key file may be PEM text or raw DER; decode returns the DER bytes in both cases.
        // Parsing is fixed to RSA, so the domain key must be RSA.
        byte[] pkcs8 = decode(Files.readAllBytes(key));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey pvt = kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));

        java.security.cert.Certificate[] chain;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (InputStream is = Files.newInputStream(certificate)) {
            // Every certificate in the chain file goes into the entry, the leaf first.
            chain = cf.generateCertificates(is).toArray(new java.security.cert.Certificate[0]);
        }

        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        pkcs12.setKeyEntry("identity", pvt, password, chain);
        // CREATE_NEW makes this throw if the target file already exists; fetchCertificate deletes
        // the .pkcs12 beforehand for that reason.
        try (OutputStream s = Files.newOutputStream(keystore, StandardOpenOption.CREATE_NEW)) {
            pkcs12.store(s, password);
        }
    }

    /**
     * The five dashes that begin a PEM armour line; decode uses them to tell PEM text from binary.
     */
    private static final byte[] HEADER = "-----".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decodes a potentially PEM armoured byte array.
     *
     * @param raw Raw byte array
     * @return Decoded binary
     */
    private static byte[] decode(byte[] raw) {
        // If raw is shorter than five bytes, copyOfRange pads the copy with zeros, the comparison
        // fails, and the input is returned unchanged as binary.
        if (!Arrays.equals(Arrays.copyOfRange(raw, 0, HEADER.length), HEADER)) {
            return raw;
        }

        CharBuffer pem = StandardCharsets.US_ASCII.decode(ByteBuffer.wrap(raw));
        // \R matches any line break. The first and last lines are dropped as the BEGIN and END
        // armour lines. Pattern.split discards trailing empty strings, so a final newline still
        // leaves the END line last.
        String[] lines = Pattern.compile("\\R").split(pem);
        String[] body = Arrays.copyOfRange(lines, 1, lines.length - 1);
        return Base64.getDecoder().decode(String.join("", body));
    }

    private enum ChallengeType {HTTP, DNS}
}
