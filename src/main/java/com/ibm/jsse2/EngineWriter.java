package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The records an engine has made and not yet handed out by wrap.
 */
final class EngineWriter {
    private final ArrayDeque<ByteBuffer> records = new ArrayDeque<>();

    synchronized void writeRecord(ByteBuffer record) {
        records.add(record);
    }

    synchronized boolean hasOutboundData() {
        return !records.isEmpty();
    }

    /**
     * Moves the next record into the buffer: returns its length, or -1
     * where it does not fit.
     */
    synchronized int drainTo(ByteBuffer dst) {
        ByteBuffer record = records.peek();
        if (record.remaining() > dst.remaining()) {
            return -1;
        }
        int length = record.remaining();
        dst.put(records.poll());
        return length;
    }
}
