// Stand-in for the back end: brings up the HTTPS API on port 443 for every host name of the app (names mapped to this
// machine by stubs/backend/hosts, certificate in stubs/backend/server.p12) and the ISO 8583 payment host on
// -Dbackend.isoPort (default 5800), both on one in-memory state seeded from stubs/backend/seed.json.
package backend.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private static final String RUNNING = "backend.stub.running";

    private Backend() {
    }

    /**
     * Starts both servers once per JVM (later calls return at once, also from another class loader such as a
     * second Robolectric sandbox); their threads are daemons, so they end with the JVM.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty(RUNNING) != null) return;
        Store store = new Store(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        store.isoPort = Integer.getInteger("backend.isoPort", 5800);
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keyStore", "stubs/backend/server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new Api(store));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-https");
            t.setDaemon(true);
            return t;
        }));
        new PayHost(store).start();
        // the server's dispatcher thread takes the daemon flag of the thread that starts it
        Thread starter = new Thread(https::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.setProperty(RUNNING, "true");
    }

    /** For a person trying the app: runs until stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[back end] HTTPS API on port 443, ISO 8583 host on port " + Integer.getInteger("backend.isoPort", 5800));
        Thread.currentThread().join();
    }
}
