/*
 * Holds the client's Diffie-Hellman public value for the ClientKeyExchange message, as unsigned
 * big-endian bytes behind a two-byte length. It is built from a number when sending or parsed from
 * HandshakeInput when receiving. The no-argument form leaves it null, and such a message measures
 * as zero bytes and writes nothing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

final class DHClientKeyExchange extends HandshakeComponent {

    // Masked string table
    private static final String[] strings = {
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray())
    };

    private byte[] data;

    @Override
    int messageType() {
        return CLIENT_KEY_EXCHANGE;
    }

    BigInteger toBigInteger() {
        if (data == null) {
            return null;
        }
        // Signum 1 reads the bytes as unsigned, so a leading high bit is not a sign.
        return new BigInteger(1, data);
    }

    DHClientKeyExchange(BigInteger value) {
        data = toUnsignedBytes(value);
    }

    DHClientKeyExchange() {
        data = null;
    }

    DHClientKeyExchange(HandshakeInput input) throws IOException {
        // Fewer than two bytes cannot hold the length prefix, so the message is refused as a
        // handshake error.
        if (input.available() < 2) {
            throw new SSLHandshakeException(strings[0]);
        }
        data = input.getBytes16();
    }

    @Override
    int messageLength() {
        if (data == null) {
            return 0;
        }
        // The two added bytes are the length prefix written by putBytes16.
        return data.length + 2;
    }

    @Override
    void write(HandshakeOutput output) throws IOException {
        if (data == null) {
            return;
        }
        output.putBytes16(data);
    }

    @Override
    void print(PrintStream out) throws IOException {
        out.println(strings[2]);
        // Dumps the value only when both the debug field inherited from HandshakeComponent and the
        // named option are on.
        if ((debug != null) && Debug.isOn(strings[3])) {
            Debug.println(out, strings[1], data);
        }
    }

    /**
     * Picks a mask by position modulo 5 and XORs each char with it, then interns the result.
     */
    private static String xorToString(char[] s) {
        char[] seq = new char[s.length];
        for (int i = 0; i < seq.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 103;
                    break;
            }
            seq[i] = (char)(s[i] ^ mask);
        }
        return new String(seq).intern();
    }
}
