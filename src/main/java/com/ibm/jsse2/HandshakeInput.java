package com.ibm.jsse2;

import java.io.InputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The handshake data received, read one message at a time. Reading past
 * the end of the current message is an SSLException.
 */
final class HandshakeInput extends InputStream {
    private byte[] buf = new byte[0];
    private int pos;
    private int count;
    // the end of the current message, or -1 between messages
    private int limit = -1;

    /** Adds data received in a handshake record. */
    void append(byte[] data, int offset, int length) {
        if (count + length > buf.length) {
            buf = Arrays.copyOfRange(buf, pos, pos + Math.max(count - pos + length, 2 * (count - pos)));
            count -= pos;
            if (limit >= 0) {
                limit -= pos;
            }
            pos = 0;
        }
        System.arraycopy(data, offset, buf, count, length);
        count += length;
    }

    /**
     * Starts the next message where all of it has been received: returns
     * its type and leaves its body to be read, else returns -1.
     */
    int beginMessage() {
        if (count - pos < 4) {
            return -1;
        }
        int length = ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
        if (count - pos - 4 < length) {
            return -1;
        }
        int type = buf[pos] & 0xff;
        pos += 4;
        limit = pos + length;
        return type;
    }

    /** Ends the current message; a message not read to its end is an SSLProtocolException. */
    void endMessage() throws SSLException {
        if (pos != limit) {
            throw new SSLProtocolException("Extra data at the end of a handshake message");
        }
        limit = -1;
    }

    /** The number of bytes received and not yet read. */
    int buffered() {
        return count - pos;
    }

    @Override
    public int available() {
        return (limit >= 0 ? limit : count) - pos;
    }

    private void need(int length) throws SSLException {
        if (length > available()) {
            throw new SSLProtocolException("Read past the end of a handshake message");
        }
    }

    @Override
    public int read() throws SSLException {
        need(1);
        return buf[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws SSLException {
        need(length);
        System.arraycopy(buf, pos, b, offset, length);
        pos += length;
        return length;
    }

    int getInt8() throws SSLException {
        return read();
    }

    int getInt16() throws SSLException {
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws SSLException {
        return (getInt8() << 16) | getInt16();
    }

    private byte[] getBytes(int length) throws SSLException {
        byte[] b = new byte[length];
        read(b, 0, length);
        return b;
    }

    byte[] getBytes16() throws SSLException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws SSLException {
        return getBytes(getInt24());
    }

    byte[] readBytes8() throws SSLException {
        return getBytes(getInt8());
    }
}
