/*
 * Streams handshake bytes into one shared record, calling the sender whenever the record has no
 * room left before more bytes go in, so one message may span several records. The put helpers
 * write big-endian integers and length-prefixed vectors through write.
 */
package com.ibm.jsse2;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake messages into handshake records; a full record, and
 * the last one on flush, goes to the sender.
 */
final class HandshakeOutput extends OutputStream {
    private final OutputRecord record;
    private final Flushable sender;

    HandshakeOutput(OutputRecord record, Flushable sender) {
        this.record = record;
        this.sender = sender;
    }

    @Override
    public void write(int b) throws IOException {
        if (record.remaining() == 0) {
            sender.flush();
        }
        record.write(b);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        while (length > 0) {
            if (record.remaining() == 0) {
                sender.flush();
            }
            // Copies only what fits: with 10 bytes left and 4 free, 4 go in, the sender is called,
            // then the other 6 follow.
            int n = Math.min(length, record.remaining());
            record.write(b, offset, n);
            offset += n;
            length -= n;
        }
    }

    @Override
    public void flush() throws IOException {
        sender.flush();
    }

    void putInt8(int i) throws IOException {
        write(i);
    }

    void putInt16(int i) throws IOException {
        // Big-endian: 0x1234 writes i >> 8, 0x12, then 0x34, each write taking the low eight bits.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) throws IOException {
        write(i >> 16);
        putInt16(i);
    }

    void putBytes16(byte[] b) throws IOException {
        putInt16(b.length);
        write(b, 0, b.length);
    }

    void putBytes24(byte[] b) throws IOException {
        putInt24(b.length);
        write(b, 0, b.length);
    }

    /**
     * One length byte, then the bytes themselves.
     */
    void writeBytes8(byte[] b) throws IOException {
        putInt8(b.length);
        write(b, 0, b.length);
    }
}
