/*
 * Runs a TLS server and a client of the provider in one process and passes one line between them.
 * The server context holds the keys of the server keystore and the client context holds the trust
 * anchors of the trust keystore. Both sockets are limited to SUITES. A server thread accepts one
 * connection, reads a line and answers it with a prefix. The main thread connects, sends its line,
 * prints the answer with the negotiated protocol, suite and server principal, then waits for the
 * thread.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.IBMJSSEProvider2;

/** A TLS server socket and a client of the provider in one program, exchanging a line. */
public class TlsEcho {
    // the default suites need hidden strings (DHE, ECDHE, GCM); this one works
    static final String[] SUITES = {"TLS_RSA_WITH_AES_128_CBC_SHA"};

    /**
     * Opens the PKCS12 store of that name under src/test/resources; the same password later
     * unlocks the server's key at init.
     */
    static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/" + name + ".p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    public static void main(String[] args) throws Exception {
        IBMJSSEProvider2 provider = new IBMJSSEProvider2();
        Security.addProvider(provider);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SimpleX509", provider);
        tmf.init(load("trust"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(load("server"), "changeit".toCharArray());

        // The server context gets key managers and no trust managers, and the client context gets
        // trust managers and no keys, so the client cannot authenticate itself to the server.
        SSLContext serverContext = SSLContext.getInstance("TLS", provider);
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS", provider);
        clientContext.init(null, tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
            server.setEnabledCipherSuites(SUITES);
            Thread serverThread = new Thread(() -> {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    new PrintWriter(s.getOutputStream(), true).println("server heard: " + line);
                } catch (Exception e) {
                    System.out.println("server failed: " + e);
                }
            });
            serverThread.start();

            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory()
                    .createSocket("localhost", server.getLocalPort())) {
                client.setEnabledCipherSuites(SUITES);
                new PrintWriter(client.getOutputStream(), true).println("hello over TLS");
                System.out.println(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
                System.out.println("protocol " + client.getSession().getProtocol()
                        + ", suite " + client.getSession().getCipherSuite()
                        + ", server " + client.getSession().getPeerPrincipal());
            }
            serverThread.join();
        }
    }
}
