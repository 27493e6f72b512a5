/*
 * Runs the provider's TLS sockets end to end over loopback. Helpers build contexts, server sockets
 * and clients, and an echo server runs on another thread through CompletableFuture. Each test
 * drives a client against that server and then checks what the server saw. The tests cover
 * handshakes against the JDK's own provider in either role, renegotiation, data spanning records,
 * client authentication, layered sockets, session resumption and expiry, plain and empty trust
 * managers, suites that cannot run, and refused settings. Waits on the server thread are bounded
 * by timeouts, so a stuck peer fails a test instead of hanging it.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class ConnectionTest {
    /**
     * The one suite both ends are limited to in most tests, so the two sides agree on it whichever
     * provider is on each.
     */
    static final String SUITE = "TLS_RSA_WITH_AES_128_CBC_SHA";
    /**
     * One instance shared by every test; it is passed to getInstance directly and never added to
     * Security.
     */
    static final IBMJSSEProvider2 provider = new IBMJSSEProvider2();

    static {
        // the JDK's own peers refuse TLS 1.0 by default; this must come before they load
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
    }

    /** A context of this provider (or the JDK's, for null) with the named keys and the test CA as trust. */
    static SSLContext context(Provider p, String keys) throws Exception {
        // With keys null there is no key manager, so this side has no certificate to present.
        KeyManager[] km = null;
        if (keys != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(TestKeys.load(keys), TestKeys.PASSWORD);
            km = kmf.getKeyManagers();
        }
        // The JDK's side gets its PKIX factory and ours the simple type, both over the same trust
        // store.
        TrustManagerFactory tmf = p == null ? TrustManagerFactory.getInstance("PKIX")
                : TrustManagerFactory.getInstance("SimpleX509", p);
        tmf.init(TestKeys.load("trust"));
        return context(p, km, tmf.getTrustManagers());
    }

    static SSLContext context(Provider p, KeyManager[] km, TrustManager[] tm) throws Exception {
        SSLContext ctx = p == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", p);
        ctx.init(km, tm, null);
        return ctx;
    }

    static SSLServerSocket serverSocket(SSLContext ctx) throws IOException {
        // Port 0 takes a free port, which the tests read back with getLocalPort.
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
        ss.setEnabledCipherSuites(new String[] {SUITE});
        return ss;
    }

    /** Accepts one connection, answers each line with "echo " and the line, then the end of stream seen. */
    static CompletableFuture<String> echoServer(ServerSocket ss) {
        // Runs on the common pool; any IOException is returned as text starting with server
        // failed, which tests check for.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = ss.accept()) {
                StringBuilder seen = new StringBuilder();
                // Each line is recorded with a semicolon, so the lines one and two followed by a
                // close give one;two;EOF.
                for (String line; (line = readLine(s.getInputStream())) != null;) {
                    seen.append(line).append(';');
                    // The line again makes the server start a new handshake before it replies.
                    if (line.equals("again")) {
                        ((SSLSocket) s).startHandshake();
                    }
                    s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                }
                // EOF is added only when the stream ends; a read failure returns the failure text
                // instead.
                return seen.append("EOF").toString();
            } catch (IOException e) {
                return "server failed: " + e;
            }
        });
    }

    static String exchange(Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Exactly one reply line comes back per line sent, so callers can assert on it directly.
        return readLine(s.getInputStream());
    }

    /**
     * A line read a byte at a time, or null at the end of the stream: a
     * reader that trusts available() may wait there (see the README).
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reading a byte at a time consumes nothing past the newline, so the next call starts
        // where this one stopped.
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                // A partial last line is still returned; only an empty one gives null.
                return line.length() == 0 ? null : line.toString();
            }
            // Each byte is cast to a char, so only ASCII lines come through intact; the tests send
            // only ASCII.
            line.append((char) c);
        }
        return line.toString();
    }

    static SSLSocket client(SSLContext ctx, int port, String protocol) throws IOException {
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", port);
        // A ten-second read timeout makes a silent server fail the test rather than hang it.
        s.setSoTimeout(10000);
        s.setEnabledCipherSuites(new String[] {SUITE});
        // Only one protocol is enabled, so the handshake must use the version the test asks for.
        s.setEnabledProtocols(new String[] {protocol});
        return s;
    }

    @Test
    void contextGivesFactoriesOnlyAfterInit() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS", provider);
        // Before init, every factory call must throw IllegalStateException; after init with all
        // nulls, each one must work.
        assertThrows(IllegalStateException.class, ctx::getSocketFactory);
        assertThrows(IllegalStateException.class, ctx::getServerSocketFactory);
        assertThrows(IllegalStateException.class, ctx::createSSLEngine);
        ctx.init(null, null, null);
        assertNotNull(ctx.getSocketFactory());
        assertNotNull(ctx.getServerSocketFactory());
        assertNotNull(ctx.createSSLEngine("localhost", 443));
        assertNotNull(ctx.getClientSessionContext());
        assertNotNull(ctx.getServerSessionContext());
    }

    /**
     * Our client and server, ours against the JDK's, the JDK's against ours;
     * TLS 1.2 and 1.0; the client renegotiates, then the server does.
     */
    @Test
    void socketsHandshakeEchoAndRenegotiateBothWays() throws Exception {
        // Each pair gives the server's provider and then the client's; null picks the JDK's
        // default.
        Provider[][] pairs = {{provider, provider}, {null, provider}, {provider, null}};
        for (Provider[] pair : pairs) {
            for (String protocol : new String[] {"TLSv1.2", "TLSv1"}) {
                try (SSLServerSocket ss = serverSocket(context(pair[0], "server"))) {
                    CompletableFuture<String> server = echoServer(ss);
                    // Three handshakes complete on the client: the first, the one it starts
                    // itself, and the one the server starts on again.
                    CountDownLatch listened = new CountDownLatch(3);
                    try (SSLSocket c = client(context(pair[1], null), ss.getLocalPort(), protocol)) {
                        c.addHandshakeCompletedListener(e -> listened.countDown());
                        c.startHandshake();
                        SSLSession session = c.getSession();
                        assertEquals(protocol, session.getProtocol());
                        assertEquals(SUITE, session.getCipherSuite());
                        // The leaf of the server keys' chain must reach the client unchanged.
                        assertEquals(TestKeys.chain("server")[0], session.getPeerCertificates()[0]);
                        assertEquals("echo one", exchange(c, "one"));
                        // The client renegotiates; the next exchange shows data still flows
                        // afterwards.
                        c.startHandshake();
                        assertEquals("echo two", exchange(c, "two"));
                        assertEquals("echo again", exchange(c, "again"));
                        assertEquals("echo three", exchange(c, "three"));
                        // the client reads the server's last Finished before this answer
                        assertEquals("echo four", exchange(c, "four"));
                        assertTrue(listened.await(5, TimeUnit.SECONDS));
                    }
                    // The server must have read every line in order and then the end of the stream
                    // left by the client's close.
                    assertEquals("one;two;again;three;four;EOF", server.get(10, TimeUnit.SECONDS));
                }
            }
        }
    }

    /** Data over several records, split 1/n-1 in TLS 1.0, read back with readNBytes. */
    @Test
    void dataLongerThanARecordCrossesIntact() throws Exception {
        // 70000 bytes is more than one 16384-byte TLS record, so both directions need several
        // records; the fixed seed keeps the data the same on every run.
        byte[] data = new byte[70000];
        new java.util.Random(7).nextBytes(data);
        try (SSLServerSocket ss = serverSocket(context(provider, "server"))) {
            CompletableFuture<byte[]> server = CompletableFuture.supplyAsync(() -> {
                try (Socket s = ss.accept()) {
                    // readNBytes keeps reading across records until all the bytes are in, so a
                    // short read cannot pass.
                    byte[] got = s.getInputStream().readNBytes(data.length);
                    s.getOutputStream().write(got);
                    return got;
                } catch (IOException e) {
                    // A null result makes the assertArrayEquals below fail.
                    return null;
                }
            });
            try (SSLSocket c = client(context(provider, null), ss.getLocalPort(), "TLSv1")) {
                // Writes of 30000 and then 40000 bytes, neither a multiple of the record size, so
                // record boundaries fall inside each write.
                c.getOutputStream().write(data, 0, 30000);
                c.getOutputStream().write(data, 30000, data.length - 30000);
                assertArrayEquals(data, c.getInputStream().readNBytes(data.length));
            }
            assertArrayEquals(data, server.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void clientAuthenticationIsNeededOrWanted() throws Exception {
        List<X509Certificate> seen = Collections.synchronizedList(new ArrayList<>());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SimpleX509", provider);
        tmf.init(TestKeys.load("trust"));
        // The factory's own manager does the checking; the wrapper only records what the server
        // was asked to trust.
        X509TrustManager inner = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager recording = new RecordingTrustManager(inner, seen);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestKeys.load("server"), TestKeys.PASSWORD);
        SSLContext serverCtx = context(provider, kmf.getKeyManagers(), new TrustManager[] {recording});

        try (SSLServerSocket ss = serverSocket(serverCtx)) {
            // With client authentication needed, the server must ask for a certificate and fail
            // when it gets none.
            ss.setNeedClientAuth(true);
            CompletableFuture<String> server = echoServer(ss);
            try (SSLSocket c = client(context(provider, "client"), ss.getLocalPort(), "TLSv1.2")) {
                assertEquals("echo hi", exchange(c, "hi"));
            }
            assertEquals("hi;EOF", server.get(10, TimeUnit.SECONDS));
            // The first certificate the server's trust manager saw must be the client's leaf.
            assertEquals(TestKeys.chain("client")[0], seen.get(0));

            server = echoServer(ss);
            try (SSLSocket c = client(context(provider, null), ss.getLocalPort(), "TLSv1.2")) {
                // the client may see the alert, or the closed connection it leaves
                assertThrows(IOException.class, () -> exchange(c, "no key"));
            }
            // With no client certificate, the server's handshake fails.
            assertTrue(server.get(10, TimeUnit.SECONDS).startsWith("server failed"));

            // Want replaces need, since both set one mode on the server socket, so a client
            // without keys now gets through.
            ss.setWantClientAuth(true);
            server = echoServer(ss);
            try (SSLSocket c = client(context(provider, null), ss.getLocalPort(), "TLSv1.2")) {
                assertEquals("echo wanted", exchange(c, "wanted"));
            }
            assertEquals("wanted;EOF", server.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void layeredSocketLeavesItsBaseOpenWithoutAutoClose() throws Exception {
        try (SSLServerSocket ss = serverSocket(context(provider, "server"))) {
            CompletableFuture<String> server = echoServer(ss);
            try (Socket plain = new Socket("localhost", ss.getLocalPort())) {
                SSLSocket c = (SSLSocket) context(provider, null).getSocketFactory()
                        .createSocket(plain, "localhost", ss.getLocalPort(), false);
                c.setEnabledCipherSuites(new String[] {SUITE});
                assertEquals("echo layered", exchange(c, "layered"));
                // The layered socket reports the port of the socket beneath it.
                assertEquals(plain.getPort(), c.getPort());
                c.close();
                assertFalse(plain.isClosed());
                // The connection is still open after c's close, so the server sees the end of the
                // stream only once plain's output is shut down.
                plain.shutdownOutput();
                assertEquals("layered;EOF", server.get(10, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void secondConnectionResumesTheSessionUntilItExpires() throws Exception {
        // Both contexts outlive the three connections, so their session caches carry over from one
        // connection to the next.
        SSLContext serverCtx = context(provider, "server");
        SSLContext clientCtx = context(provider, null);
        try (SSLServerSocket ss = serverSocket(serverCtx)) {
            byte[][] ids = new byte[3][];
            for (int i = 0; i < 3; i++) {
                if (i == 2) {
                    // Before the third connection, the client cache's timeout drops to one second
                    // and the test sleeps past it, so the cached session is no longer offered.
                    clientCtx.getClientSessionContext().setSessionTimeout(1);
                    Thread.sleep(1100);
                }
                CompletableFuture<String> server = echoServer(ss);
                // the second connects after it is made: its host comes from the address
                try (SSLSocket c = i == 1 ? (SSLSocket) clientCtx.getSocketFactory().createSocket()
                        : client(clientCtx, ss.getLocalPort(), "TLSv1.2")) {
                    if (i == 1) {
                        c.connect(new java.net.InetSocketAddress("localhost", ss.getLocalPort()));
                        c.setEnabledCipherSuites(new String[] {SUITE});
                    }
                    assertEquals("echo " + i, exchange(c, "" + i));
                    // Equal IDs on the first two connections show the second resumed; a new ID on
                    // the third shows a full handshake.
                    ids[i] = c.getSession().getId();
                    assertEquals("localhost", c.getSession().getPeerHost());
                }
                server.get(10, TimeUnit.SECONDS);
            }
            assertArrayEquals(ids[0], ids[1]);
            assertFalse(java.util.Arrays.equals(ids[1], ids[2]));
            // The server cache must still list the first session under the same ID.
            assertTrue(Collections.list(serverCtx.getServerSessionContext().getIds()).stream()
                    .anyMatch(id -> java.util.Arrays.equals(id, ids[0])));
            assertNotNull(serverCtx.getServerSessionContext().getSession(ids[0]));
            assertNotNull(clientCtx.getClientSessionContext().getSession(ids[2]));
            // Shrinking the server cache to one entry must leave a single ID at once.
            serverCtx.getServerSessionContext().setSessionCacheSize(1);
            assertEquals(1, Collections.list(serverCtx.getServerSessionContext().getIds()).size());
        }
    }

    @Test
    void plainTrustManagerIsConsultedAndNoneRefusesEveryPeer() throws Exception {
        List<X509Certificate> seen = Collections.synchronizedList(new ArrayList<>());
        // With no inner manager, every chain is recorded and accepted.
        X509TrustManager plain = new RecordingTrustManager(null, seen);
        try (SSLServerSocket ss = serverSocket(context(provider, "server"))) {
            CompletableFuture<String> server = echoServer(ss);
            try (SSLSocket c = client(context(provider, null, new TrustManager[] {plain}), ss.getLocalPort(), "TLSv1.2")) {
                assertEquals("echo plain", exchange(c, "plain"));
            }
            server.get(10, TimeUnit.SECONDS);
            assertEquals(TestKeys.chain("server")[0], seen.get(0));

            server = echoServer(ss);
            // An empty trust manager array leaves the client nothing that trusts the server, so
            // the handshake must fail.
            try (SSLSocket c = client(context(provider, null, new TrustManager[0]), ss.getLocalPort(), "TLSv1.2")) {
                assertThrows(SSLHandshakeException.class, c::startHandshake);
            }
            // The result is not checked; this only waits for the server thread to finish.
            server.get(10, TimeUnit.SECONDS);
        }
    }

    /** Kerberos reaches its outside implementation, which can't be had; DHE, ECDHE and GCM lack hidden strings. */
    @Test
    void suitesThatNeedWhatCannotBeHadFail() throws Exception {
        String[] suites = {"TLS_KRB5_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_GCM_SHA256"};
        for (String suite : suites) {
            try (SSLServerSocket ss = serverSocket(context(provider, "server"))) {
                // Both ends are limited to the one suite, so no other suite can be agreed on
                // instead.
                ss.setEnabledCipherSuites(new String[] {suite});
                CompletableFuture<String> server = echoServer(ss);
                try (SSLSocket c = client(context(provider, null), ss.getLocalPort(), "TLSv1.2")) {
                    c.setEnabledCipherSuites(new String[] {suite});
                    // The suite name is the assertion message, so a failure names the suite.
                    SSLException e = assertThrows(SSLException.class, c::startHandshake, suite);
                    if (suite.contains("KRB5")) {
                        assertInstanceOf(IllegalStateException.class, e.getCause());
                        assertTrue(e.getCause().getStackTrace()[0].getClassName().endsWith("JsseSSLContext"));
                    }
                }
                assertTrue(server.get(10, TimeUnit.SECONDS).startsWith("server failed"), suite);
            }
        }
    }

    @Test
    void badSettingsAndPlaintextPeersAreRefused() throws Exception {
        SSLContext ctx = context(provider, null);
        // A plain server that answers with HTTP text instead of a TLS record.
        try (ServerSocket plain = new ServerSocket(0)) {
            CompletableFuture<Void> http = CompletableFuture.runAsync(() -> {
                try (Socket s = plain.accept()) {
                    s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Waits for the client to send or close, so the socket stays open until the
                    // client has read the reply.
                    s.getInputStream().read();
                } catch (IOException e) {
                    // the client went away
                }
            });
            try (SSLSocket c = client(ctx, plain.getLocalPort(), "TLSv1.2")) {
                // Unknown protocol and suite names must be refused when they are set, before any
                // handshake.
                assertThrows(IllegalArgumentException.class, () -> c.setEnabledProtocols(new String[] {"TLSv9"}));
                assertThrows(IllegalArgumentException.class, () -> c.setEnabledCipherSuites(new String[] {"NO_SUCH"}));
                // The HTTP bytes are not a TLS record, so the handshake must fail with
                // SSLException.
                assertThrows(SSLException.class, c::startHandshake);
            }
            http.get(10, TimeUnit.SECONDS);
        }
    }

    /** A plain X509TrustManager that records the chains it is given and trusts those its inner one does. */
    static final class RecordingTrustManager implements X509TrustManager {
        private final X509TrustManager inner;
        private final List<X509Certificate> seen;

        RecordingTrustManager(X509TrustManager inner, List<X509Certificate> seen) {
            this.inner = inner;
            this.seen = seen;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            // The leaf is recorded before the inner check, so a refused chain still shows up in
            // seen.
            seen.add(chain[0]);
            if (inner != null) {
                inner.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            seen.add(chain[0]);
            if (inner != null) {
                inner.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With no inner manager, no issuers are advertised.
            return inner != null ? inner.getAcceptedIssuers() : new X509Certificate[0];
        }
    }
}
