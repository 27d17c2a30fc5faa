import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4j.object.ServerWrapper;
import com.ab.abkeystoressl.ABKeystoreSSL;

import java.io.File;
import java.util.Date;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Plays the part of a B4J server program: starts Jetty on a self-signed keystore, replaces it with
 * a Let's Encrypt certificate for the domains given as arguments, and reloads it while serving.
 * example/run starts it; its files are kept in example/work.
 */
public class Example {

    /**
     * @param args String[] - The domains to get a certificate for
     */
    public static void main(String[] args) throws Exception {
        File www = new File("example/work/www");
        www.mkdirs();
        String dir = "example/work";
        String name = "example";
        String vault = "example/work/vault";

        ABKeystoreSSL ssl = new ABKeystoreSSL();
        ssl.Initialize(www.getAbsolutePath());
        System.out.println("GenerateSelfSignedJKS: " + ssl.GenerateSelfSignedJKS(dir, name, "storepw", "keypw", vault)
                + ", valid from " + new Date(ssl.GetNotBefore()) + " to " + new Date(ssl.GetNotAfter()));

        // The www folder over HTTP on the port where the stand-in checks HTTP-01 challenges, and
        // HTTPS on the keystore.
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        http.setPort(5002);
        SslContextFactory.Server factory = new SslContextFactory.Server();
        factory.setKeyStorePath(new File(dir, name + ".jks").getAbsolutePath());
        factory.setKeyStorePassword("storepw");
        factory.setKeyManagerPassword("keypw");
        ServerConnector https = new ServerConnector(server, factory);
        https.setHost("127.0.0.1");
        https.setPort(8443);
        server.setConnectors(new Connector[]{http, https});
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(www.getAbsolutePath());
        server.setHandler(files);
        server.start();
        ServerWrapper.SslContextFactoryWrapper sslConfiguration = new ServerWrapper.SslContextFactoryWrapper();
        sslConfiguration.setObject(factory);

        List domains = new List();
        domains.Initialize();
        for (String domain : args) {
            domains.Add(domain);
        }
        System.out.println("GenerateJKS: " + ssl.GenerateJKS(domains, dir, name, "storepw", "keypw", false, vault, true)
                + ", valid from " + new Date(ssl.GetNotBefore()) + " to " + new Date(ssl.GetNotAfter()));

        ssl.ReloadJKS(sslConfiguration);
        System.out.println("Reloaded the keystore; serving https://127.0.0.1:8443 until stopped");
        server.join();
    }
}
