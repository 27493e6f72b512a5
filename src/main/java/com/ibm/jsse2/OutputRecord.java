package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * This class collects, encrypts and writes an SSL record. The first client
 * hello may be rewritten in the SSLv2 hello format before it is sent.
 */
class OutputRecord extends ByteArrayOutputStream implements RecordSettings {
  private HandshakeHash handshake;
  ProtocolVersion recordVersion = ProtocolVersion.DEFAULT;

  private int flushOffset;

  private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT_HELLO;

  private boolean firstRecord;

  protected byte contentType;

  static final Debug debug = Debug.getInstance(toDecodedString(xorDecode("")));

  private static int[] namedGroups = new int[] {
  };

  private static int[] namedGroupKinds = new int[] {
  };

  /**
   * Construct the output record with the given initial buffer size.
   */
  OutputRecord(byte contentType, int maxFragmentSize) {
    super(maxFragmentSize);
    this.firstRecord = true;
    // leave room for the five-byte record header
    count = AppRecord.HEADER_SIZE;
    this.contentType = contentType;
    flushOffset = count;
  }

  OutputRecord(byte contentType) {
    this(contentType, capacityFor(contentType));
  }

  private static int capacityFor(byte contentType) {
    // change cipher spec and alert records are small
    switch (contentType) {
    case 20:
    case 21:
      return 539;
    default:
      return 16921;
    }
  }

  synchronized void setRecordVersion(ProtocolVersion protocolVersion) {
    this.recordVersion = protocolVersion;
  }

  synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  @Override
  public synchronized void reset() {
    super.reset();
    count = AppRecord.HEADER_SIZE;
    flushOffset = count;
  }

  void setHandshake(HandshakeHash handshake) {
    assert (contentType == 22);
    this.handshake = handshake;
  }

  // flush any pending handshake data
  void flushPending() {
    int len = count - flushOffset;

    if (len > 0) {
      deliver(buf, flushOffset, len);
      flushOffset = count;
    }
  }

  // hand the pending bytes from the flush offset to the handshake hash
  private void deliver(byte[] array, int offset, int len) {
    if (debug != null && Debug.isOn(encodedStrings[2])) {
      try {
        HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
        System.out.println(encodedStrings[0] + len);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        hexDumpEncoder.encodeBuffer(new ByteArrayInputStream(array,
            flushOffset, len), byteArrayOutputStream);
        System.out
            .println(byteArrayOutputStream.toString(encodedStrings[1]));
      } catch (IOException e) {

      }
    }
    // Deliver the info to the handshake hash
    handshake.update(array, flushOffset, len);
    // Set the flushOffset to the current count
    flushOffset = count;
  }

  boolean isEmptyRecord() {
    return count == AppRecord.HEADER_SIZE;
  }

  boolean isAlert(byte description) {
    if ((count > 6)
        && contentType == 21) {
      return buf[6] == description;
    }

    return false;
  }

  void addMac(CipherState cipherState) throws IOException {
    if (contentType == 22)
      flushPending();

    int newCount = cipherState.macLength();

    if (newCount != 0) {
      byte[] bb = cipherState.computeMac(contentType, buf,
          AppRecord.HEADER_SIZE, count
              - AppRecord.HEADER_SIZE, false);
      write(bb);
    }
  }

  void encryptBody(SslCipher sslCipher) {
    int outLen = count - AppRecord.HEADER_SIZE;

    int rc = sslCipher.encrypt(buf, AppRecord.HEADER_SIZE, outLen,
        contentType);

    count = AppRecord.HEADER_SIZE + rc;
  }

  final int remaining() {
    return AppRecord.MAX_PLAINTEXT - (count - AppRecord.HEADER_SIZE);
  }

  private void ensureCapacity(int newcount) {
    if (newcount > buf.length) {
      buf = Arrays.copyOf(buf, newcount);
    }
  }

  final byte getContentType() {
    return contentType;
  }

  void flushTo(OutputStream out, boolean deferrable,
      ByteArrayOutputStream intermediate) throws IOException {
    if (count == AppRecord.HEADER_SIZE)
               return;

                int len = count - AppRecord.HEADER_SIZE;

                if (len < 0)
                   throw new SSLException(encodedStrings[5] + len);

                if (debug != null
                     && (Debug.isOn(encodedStrings[3]) || Debug
                         .isOn(encodedStrings[7])))
                {
                   if ((debug != null && !Debug.isOn(encodedStrings[3]))
                         && getContentType() != 20)
                      ;

                   else
                      System.out.println(Thread.currentThread().getName()
                            + encodedStrings[4] + recordVersion + " "
                            + AppRecord.contentName(getContentType()) + encodedStrings[6]
                            + len);
               }

                // The first record may be a client hello that is rewritten
                // in the SSLv2 hello format.
                if (firstRecord && isRewritableHello())
                {
                   // copy the hello body that follows the record and
                   // handshake headers
                   byte[] hello = new byte[len - 4];
                   System.arraycopy(buf, 9, hello, 0, hello.length);
                   rewriteHello(hello);
                   handshake.reset();
                   // hash the rewritten hello from its two-byte length header
                   flushOffset = 2;
                   flushPending();
                   if (debug != null &&
                         Debug.isOn(encodedStrings[3]))
                      System.out.println(Thread.currentThread().getName()
                            + encodedStrings[8] + encodedStrings[6]
                            + (count - 2));
                }
                else
                {
                // write the record header
                buf[0] = contentType;
                buf[1] = recordVersion.major;
                buf[2] = recordVersion.minor;
                buf[3] = (byte) (len >> 8);
                buf[4] = (byte) (len);
            }
    firstRecord = false;

                int recordOffs = 0;

                if (deferrable)
                   writeRecord(intermediate, buf, 0, count, recordOffs);
                else
                {
                   if (intermediate != null && intermediate.size() > 0)
                   {
                      int intermediateSize = intermediate.size();
                      ensureCapacity(count + intermediateSize);

                      // Move the data already in the buffer up, leaving
                      // room for the intermediate data at the front.
                      System.arraycopy(buf, 0, buf, intermediateSize, count);

                      // Now, put the intermediate at the top of the buffer
                      System.arraycopy(intermediate.toByteArray(), 0, buf, 0,
                            intermediateSize);

                      // Count the new logical ByteArrayOutStream contents.
                      count += intermediateSize;
                      intermediate.reset();

                      // the dump in writeRecord skips the intermediate data
                      recordOffs = intermediateSize;
                   }

                   writeRecord(out, buf, 0, count, recordOffs);
                }

                reset();
   }

  void writeRecord(OutputStream out, byte[] buf, int offset, int count,
      int recordOffs) throws IOException {
    out.write(buf, offset, count);
    out.flush();

    // dump the written record
    if (debug != null && Debug.isOn(encodedStrings[9])) {
      try {

        HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
        ByteBuffer intermediateBuffer = ByteBuffer.wrap(buf, offset
            + recordOffs, count - recordOffs);

        System.out.println(encodedStrings[10] + intermediateBuffer.remaining());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        hexDumpEncoder.encodeBuffer(intermediateBuffer, byteArrayOutputStream);
        System.out
            .println(byteArrayOutputStream.toString(encodedStrings[1]));
      } catch (IOException e) {

      }

    }
  }

  private boolean isRewritableHello() {
    return (firstRecord
        && protocolVersion == ProtocolVersion.SSL20_HELLO
        && contentType == 22
        && buf[5] == 1 && buf[43] == 0);
  }

  private void rewriteHello(byte[] data) throws SSLException {
    // The hello body starts with the version and the 32-byte random,
    // followed by the session id length at offset 34.
    int sessionIdLengthOffset = 34;
    int cipherTableLengthOffset = sessionIdLengthOffset + 1
        + data[sessionIdLengthOffset];
    int suiteCount = (((data[cipherTableLengthOffset] & 0xff) << 8)
        + (data[cipherTableLengthOffset + 1] & 0xff)) / 2;
    int idx = cipherTableLengthOffset + 2;

    int outLen = 0;

    count = 11;

    // each cipher suite becomes one or two SSLv2 cipher specs
    for (int x = 0; x < suiteCount; x++) {
      byte hi = data[idx++];
      byte lo = data[idx++];
      outLen += appendGroup(hi, lo);

    }

    buf[2] = 1;
    buf[3] = data[0];
    buf[4] = data[1];
    buf[5] = (byte) (outLen >>> 8);
    buf[6] = (byte) outLen;
    // session id length and challenge length
    buf[7] = 0;
    buf[8] = 0;
    buf[9] = 0;
    buf[10] = 32;
    System.arraycopy(data, 2, buf, count, 32);
    count += 32;

    count -= 2;
    buf[0] = (byte) (count >>> 8);
    buf[0] |= 0x80;
    buf[1] = (byte) count;

    count += 2;
  }

  private int appendGroup(byte hi, byte lo) {
    buf[count++] = 0;
    buf[count++] = hi;
    buf[count++] = lo;

    // A lo value of anything over ten will not have a second entry.
    if (((lo & 0xff) > 10) || (namedGroups[lo] == -1))
      return 3;

    buf[count++] = (byte) namedGroups[lo];
    buf[count++] = 0;
    buf[count++] = (byte) namedGroupKinds[lo];
    return 6;
  }

  private static char[] xorDecode(String encodedString) {
    char[] data = encodedString.toCharArray();

    // only a one-character string has its first character masked
    if (data.length == 1)
      data[0] ^= 83;

    return data;
  }

  private static String toDecodedString(char[] data) {
    for (int i = 0; i < data.length; i++)
      data[i] ^= (i % 5) == 0 ? 35 : (i % 5) == 1 ? 80 : (i % 5) == 2 ? 120
          : (i % 5) == 3 ? 110 : 83;

    return new String(data).intern();
  }

  private static final String[] encodedStrings = new String[11];

  static {
    encodedStrings[0] = toDecodedString(xorDecode(""));
    encodedStrings[1] = toDecodedString(xorDecode(""));
    encodedStrings[2] = toDecodedString(xorDecode(""));
    encodedStrings[3] = toDecodedString(xorDecode(""));
    encodedStrings[4] = toDecodedString(xorDecode(""));
    encodedStrings[5] = toDecodedString(xorDecode(""));
    encodedStrings[6] = toDecodedString(xorDecode(""));
    encodedStrings[7] = toDecodedString(xorDecode(""));
    encodedStrings[8] = toDecodedString(xorDecode(""));
    encodedStrings[9] = toDecodedString(xorDecode(""));
    encodedStrings[10] = toDecodedString(xorDecode(""));
  }
}
