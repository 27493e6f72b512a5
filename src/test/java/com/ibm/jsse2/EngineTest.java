/*
 * Drives the provider's SSLEngine in memory, with no sockets. engine() builds one side limited to
 * ConnectionTest.SUITE. converse() alternates wrap and unwrap on a pair over two network buffers
 * until each side holds the other's text, and unwrapAll() drains one of those buffers. Pairs use
 * our provider on both sides, or on one side with a null provider on the other, once with a
 * renegotiation; a last test writes a record from an array offset.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.jupiter.api.Test;

class EngineTest {
    private static SSLEngine engine(Provider p, boolean client) throws Exception {
        SSLContext ctx = ConnectionTest.context(p, client ? null : "server");
        SSLEngine engine = client ? ctx.createSSLEngine("localhost", 443) : ctx.createSSLEngine();
        engine.setUseClientMode(client);
        engine.setEnabledCipherSuites(new String[] {ConnectionTest.SUITE});
        return engine;
    }

    private static void unwrapAll(SSLEngine engine, ByteBuffer net, ByteBuffer app) throws Exception {
        // Wrap leaves the buffer in write mode; flip it so unwrap reads from the start.
        net.flip();
        while (net.hasRemaining()) {
            SSLEngineResult r = engine.unwrap(net, app);
            // Handshake steps may be left as delegated tasks, which must run before unwrap can go
            // on.
            for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
                task.run();
            }
            // A non-OK status, such as underflow on a partial record, makes no progress, so
            // looping on would spin.
            if (r.getStatus() != SSLEngineResult.Status.OK) {
                break;
            }
        }
        // Compacting keeps an unread partial record at the front and reopens the buffer for the
        // next wrap.
        net.compact();
    }

    /** Runs the two engines against each other until each has the other's data. */
    private static void converse(SSLEngine client, SSLEngine server) throws Exception {
        int size = client.getSession().getPacketBufferSize();
        ByteBuffer toServer = ByteBuffer.allocate(size);
        ByteBuffer toClient = ByteBuffer.allocate(size);
        ByteBuffer clientOut = ByteBuffer.wrap("from client".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer serverOut = ByteBuffer.wrap("from server".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer clientIn = ByteBuffer.allocate(size);
        ByteBuffer serverIn = ByteBuffer.allocate(size);
        boolean clientFinished = false;
        boolean serverFinished = false;
        // Until the handshake ends, wrap emits handshake records and holds back the text; 20
        // rounds bound a stalled exchange.
        for (int i = 0; i < 20 && (clientIn.position() == 0 || serverIn.position() == 0); i++) {
            // FINISHED shows only on the wrap that ends the handshake, so it is or-ed across
            // rounds.
            clientFinished |= client.wrap(clientOut, toServer).getHandshakeStatus() == HandshakeStatus.FINISHED;
            serverFinished |= server.wrap(serverOut, toClient).getHandshakeStatus() == HandshakeStatus.FINISHED;
            unwrapAll(server, toServer, serverIn);
            unwrapAll(client, toClient, clientIn);
        }
        // The inbound buffers are never flipped, so position counts the bytes received.
        assertEquals("from server", new String(clientIn.array(), 0, clientIn.position(), StandardCharsets.US_ASCII));
        assertEquals("from client", new String(serverIn.array(), 0, serverIn.position(), StandardCharsets.US_ASCII));
        assertTrue(clientFinished || serverFinished);
        assertEquals(ConnectionTest.SUITE, client.getSession().getCipherSuite());
        assertEquals("TLSv1.2", server.getSession().getProtocol());
    }

    /** Ours with ours and with the JDK's both ways; our client renegotiates with the JDK's server. */
    @Test
    void enginesHandshakeAndCarryDataWithOursAndTheJdks() throws Exception {
        Provider ours = ConnectionTest.provider;
        converse(engine(ours, true), engine(ours, false));
        SSLEngine client = engine(ours, true);
        SSLEngine jdkServer = engine(null, false);
        converse(client, jdkServer);
        // Renegotiates on the pair already connected; the next converse must carry new data over
        // the second handshake.
        client.beginHandshake();
        converse(client, jdkServer);
        converse(engine(null, true), engine(ours, false));
    }

    @Test
    void aRecordIsWrittenFromItsOffset() throws Exception {
        ExtendedSSLEngine engine = (ExtendedSSLEngine) engine(ConnectionTest.provider, true);
        // Content type 22, with an array whose first byte, 9, lies before offset 1, so only the
        // three bytes after it may reach the writer.
        new EngineOutputRecord((byte) 22, engine).writeRecord(null, new byte[] {9, 1, 2, 3}, 1, 3, 0);
        ByteBuffer written = ByteBuffer.allocate(8);
        assertEquals(3, engine.writer.drainTo(written));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(written.array(), 3));
    }
}
