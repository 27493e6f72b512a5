/*
 * Holds a hello message's 32 random bytes, drawn from a SecureRandom or read from handshake input,
 * and writes them out unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello message.
 */
final class RandomBytes {
    final byte[] bytes = new byte[32];

    RandomBytes(SecureRandom random) {
        random.nextBytes(bytes);
    }

    RandomBytes(HandshakeInput in) throws IOException {
        // Fills the whole 32-byte array, in order, from the input.
        in.read(bytes, 0, bytes.length);
    }

    void write(HandshakeOutput out) throws IOException {
        out.write(bytes, 0, bytes.length);
    }
}
