package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This class encrypts and writes an SSL record in the engine API.
 */
final class EngineOutputRecord extends OutputRecord {
  private EngineWriter sink;

  private ExtendedSSLEngine engine;

  private boolean pending = false;

  /**
   * Construct the output record with a buffer sized for the content type.
   */
  EngineOutputRecord(byte contentType, ExtendedSSLEngine engine) {
    super(contentType, initialCapacity(contentType));

    this.sink = engine.writer;
    this.engine = engine;
  }

  private static int initialCapacity(byte contentType) {
    switch (contentType) {
    case 23:
      // application data is written straight into the engine buffers
      return 0;

    case 20:
    case 21:
      return 539;

    case 22:
      return 16921;

    default:
      throw new RuntimeException(encodedStrings[4] + contentType);
    }
  }

  void setPending() {
    pending = true;
  }

  @Override
  public void flush() throws IOException {
    pending = false;
  }

  boolean hasPending() {
    return pending;
  }

  private void addMac(CipherState cipherState, ByteBuffer buf)
      throws IOException {
    int n = cipherState.macLength();

    // If there is no MAC, skip to the limit
    if (n != 0) {
      byte[] mac = cipherState.computeMac(getContentType(), buf, false);

      buf.limit(buf.limit() + mac.length);
      buf.put(mac);
    } else
      buf.position(buf.limit());
  }

  /**
   * Encrypts the data between the position and the limit of the buffer.
   * 
   * @param cipher
   *          cipher used for the record
   * @param window
   *          buffer that contains the record data
   */
  void encryptInto(SslCipher cipher, ByteBuffer window) {
    cipher.encrypt(window, contentType);
  }

  @Override
  void writeRecord(OutputStream out, byte[] buf, int offset, int count,
      int recordOffs) throws IOException {

    ByteBuffer data = ByteBuffer.allocate(count)
        .put(buf, offset, count).flip();

    sink.writeRecord(data);
  }

  void finishRecord(CipherState cipherState, SslCipher sslCipher)
      throws IOException {
    switch (getContentType()) {
    case 22:
    case 21:
    case 20:
      if (!isEmptyRecord()) {
        this.addMac(cipherState);
        this.encryptBody(sslCipher);
        this.flushTo(null, false, null);
      }
      return;
    default:
      throw new RuntimeException(encodedStrings[5]);
    }
  }

  void writeAppData(EngineBuffers appData, CipherState cipherState, SslCipher sslCipher)
      throws IOException {
    int ciphertextLength = 0;

    assert (getContentType() == 23);
    int messageLength = appData.appRemaining();

    if (messageLength == 0) {
      // Empty buffer, it doesn't make much sense to write yet
      // another record, so, nop
    } else {
      if (engine.shouldSplitRecord(sslCipher, recordVersion)) {
        // Write the first record with a single byte
        writeFragment(appData, cipherState, sslCipher, 1);

        appData.prepareNextRecord();

        ciphertextLength = Math.min(appData.appRemaining(),
            15846);
      } else {
        ciphertextLength = Math.min(appData.appRemaining(), AppRecord.MAX_PLAINTEXT);
      }
      if (ciphertextLength > 0) {
        writeFragment(appData, cipherState, sslCipher,
            ciphertextLength);
      }
    }
  }

  void writeFragment(EngineBuffers appData, CipherState cipherState,
      SslCipher sslCipher, int ciphertextLength) throws IOException {
    // Gather the data behind the space left for the record header
    ByteBuffer window = appData.netData;
    int preheader = window.position();
    int postTrailer = window.limit();
    window.position(preheader + AppRecord.HEADER_SIZE);
    appData.gather(ciphertextLength);
    window.limit(window.position());
    window.position(preheader + AppRecord.HEADER_SIZE);
    addMac(cipherState, window);
    window.limit(window.position());
    window.position(preheader + AppRecord.HEADER_SIZE);
    encryptInto(sslCipher, window);

    // trace the record being written
    if (debug != null
        && (Debug.isOn(encodedStrings[1]) || Debug
            .isOn(encodedStrings[2]))) {
      if ((debug != null && !Debug.isOn(encodedStrings[1]))
          && getContentType() != 20)
        ;

      else
        System.out.println(Thread.currentThread().getName()
            + encodedStrings[3] + recordVersion + " "
            + AppRecord.contentName(getContentType()) + encodedStrings[0]
            + ciphertextLength);
    }

    // Now, write the SSL record header
    int len = window.limit() - preheader - AppRecord.HEADER_SIZE;
    window.put(preheader, getContentType());
    window.put(preheader + 1, recordVersion.major);
    window.put(preheader + 2, recordVersion.minor);
    window.put(preheader + 3, (byte) (len >> 8));
    window.put(preheader + 4, (byte) len);
    window.limit(postTrailer);
  }

  private static String decodeString(String encodedString) {
    char[] data = encodedString.toCharArray();
    for (int i = 0; i < data.length; i++)
      data[i] ^= (i % 5) == 0 ? 112 : (i % 5) == 1 ? 25 : (i % 5) == 2 ? 12
          : (i % 5) == 3 ? 21 : 27;

    return new String(data).intern();
  }

  private static final String[] encodedStrings = new String[6];
  static {
    encodedStrings[0] = decodeString("");
    encodedStrings[1] = decodeString("");
    encodedStrings[2] = decodeString("");
    encodedStrings[3] = decodeString("");
    encodedStrings[4] = decodeString("");
    encodedStrings[5] = decodeString("");
  }
}
