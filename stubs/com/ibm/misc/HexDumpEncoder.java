/*
 * Stand-in for the outside hex dump encoder used by debug output:
 * sixteen bytes a line, offset, hex bytes and their printable characters.
 */
package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    sb.append(String.format("%02X ", data[i] & 0xff));
                    char c = (char) (data[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(System.lineSeparator());
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public void encodeBuffer(ByteBuffer data, OutputStream out) throws IOException {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        encodeBuffer(bytes, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        encodeBuffer(bytes.toByteArray(), out);
    }
}
