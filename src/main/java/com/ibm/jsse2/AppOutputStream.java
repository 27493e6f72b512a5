package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The application data output of a socket: data goes out in application
 * data records through its record.
 */
final class AppOutputStream extends OutputStream {
    private final SslSocketImpl socket;
    final OutputRecord record = new OutputRecord((byte) 23);
    private final byte[] oneByte = new byte[1];

    AppOutputStream(SslSocketImpl socket) {
        this.socket = socket;
    }

    @Override
    public void write(int b) throws IOException {
        oneByte[0] = (byte) b;
        write(oneByte, 0, 1);
    }

    /**
     * Writes the data in records of at most 16384 bytes; where the socket
     * asks for it (TLS 1.0 CBC), the first record of a write carries one
     * byte only.
     */
    @Override
    public synchronized void write(byte[] b, int offset, int length) throws IOException {
        socket.checkNotClosed();
        boolean first = true;
        try {
            do {
                int n = first && length > 1 && socket.canSendApplicationData()
                        ? 1 : Math.min(length, record.remaining());
                record.write(b, offset, n);
                offset += n;
                length -= n;
                first = false;
                socket.sendRecord(record);
            } while (length > 0);
        } catch (Exception e) {
            socket.handleException(e);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
