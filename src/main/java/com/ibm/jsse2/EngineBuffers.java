package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The application data buffers of one wrap and the network buffer its
 * records go into.
 */
final class EngineBuffers {
    private final ByteBuffer[] appData;
    private final int offset;
    private final int length;
    final ByteBuffer netData;
    private int consumed;

    EngineBuffers(ByteBuffer[] appData, int offset, int length, ByteBuffer netData) {
        this.appData = appData;
        this.offset = offset;
        this.length = length;
        this.netData = netData;
    }

    int appRemaining() {
        int remaining = 0;
        for (int i = offset; i < offset + length; i++) {
            remaining += appData[i].remaining();
        }
        return remaining;
    }

    /** Copies the next n application bytes into the network buffer. */
    void gather(int n) {
        consumed += n;
        for (int i = offset; i < offset + length && n > 0; i++) {
            ByteBuffer src = appData[i];
            int take = Math.min(n, src.remaining());
            ByteBuffer slice = src.duplicate();
            slice.limit(slice.position() + take);
            netData.put(slice);
            src.position(src.position() + take);
            n -= take;
        }
    }

    /**
     * Readies the network buffer for a record after the one just written,
     * which starts where that one ends: there must be room for its header.
     */
    void prepareNextRecord() {
        if (netData.remaining() < AppRecord.HEADER_SIZE) {
            throw new java.nio.BufferOverflowException();
        }
    }

    int consumed() {
        return consumed;
    }
}
