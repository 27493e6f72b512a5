package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric bulk cipher for SSL/TLS records. For block ciphers this class
 * adds and removes the padding and the explicit IV; for GCM it builds the
 * nonce and the additional authenticated data of each record. The actual
 * encryption and decryption is done by a {@link Cipher}.
 */
final class SslCipher {

    // Cipher without encryption, used for the null cipher suite
    static final SslCipher NULL_CIPHER;

    private static final Debug debug;

    private final ProtocolVersion version;

    private final Cipher cipher;

    private final SecretKey key;

    private int blockSize;

    private final boolean explicitIv;

    private SecureRandom random;

    // IV given at creation; for GCM the implicit part of the nonce
    private AlgorithmParameterSpec paramSpec;

    private NonceSequence nonceSequence;

    static final int TAG_LENGTH = 16;

    // Cache of zero-filled IV specs, keyed by IV length
    private static Hashtable<Integer, IvParameterSpec> ivCache;

    // Message strings, unmasked at class initialization
    private static final String[] encodedStrings;

    static {
        String[] strings = new String[] {
                "",  // 0
                "",  // 1
                "",  // 2
                "",  // 3
                "",  // 4
                "",  // 5
                "",  // 6
                "",  // 7
                "",  // 8
                "",  // 9
                "",  // 10
                "",  // 11
                "",  // 12
                "",  // 13
                "",  // 14
                "",  // 15
                "",  // 16
                "",  // 17
                "",  // 18
                "",  // 19
                "",  // 20
                "",  // 21
                "",  // 22
                "",  // 23
                "",  // 24
                "",  // 25
                "",  // 26
                "",  // 27
                "",  // 28
                "",  // 29
                "",  // 30
                "",  // 31
                "",  // 32
                "",  // 33
        };
        for (int i = 0; i < strings.length; i++) {
            strings[i] = toDecodedString(xorDecode(strings[i]));
        }
        encodedStrings = strings;
        NULL_CIPHER = new SslCipher();
        debug = Debug.getInstance(toDecodedString(xorDecode("")));
    }

    private SslCipher() {
        this.version = ProtocolVersion.NONE;
        this.cipher = null;
        this.explicitIv = false;
        this.key = null;
    }

    private SslCipher(ProtocolVersion version,
            CipherSuites.CipherSuiteInfo esi, SecretKey key,
            IvParameterSpec iv, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        int direction;

        try {
            this.version = version;
            cipher = CryptoFactory.getCipher(esi.algorithm);
            this.key = key;
            direction = (encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
            this.explicitIv = esi.explicitNonce;

            if (random == null) {
                random = CryptoFactory.getSecureRandom();
            }
            this.random = random;
            if ((iv == null) && (esi.ivLength != 0)
                    && (direction == Cipher.DECRYPT_MODE)
                    && (version.value >= ProtocolVersion.TLS11.value)) {
                iv = getIvSpec(esi.ivLength);
            }
            this.paramSpec = iv;
            if (!isGcm(cipher)) {
                cipher.init(direction, key, iv, random);
                if (debug != null && Debug.isOn(encodedStrings[12])) {
                    System.out.println(encodedStrings[13] + esi.algorithm +
                                           encodedStrings[14] +
                                           cipher.getProvider());
                }
            } else {
                // Setting up TLS AAD and initialization
                byte[] iv2 = {};
                byte[] tls_aad = {1,1,1,1,1,1};
                GCMParameterSpec gcmSpec = new GCMParameterSpec(
                        TAG_LENGTH * 8, iv2);
                cipher.init(direction, key, gcmSpec);
                cipher.updateAAD(tls_aad, 0, tls_aad.length);
            }

            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }
            if ((version.value >= ProtocolVersion.TLS11.value)
                    && isGcm(cipher)) {
                nonceSequence = new NonceSequence();
            }
        } catch (NoSuchAlgorithmException e) {
            // Can rethrow this ...
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(
                    encodedStrings[26] + esi, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(
                    encodedStrings[26] + esi, e);
        }
    }

    static SslCipher create(ProtocolVersion version,
            CipherSuites.CipherSuiteInfo esi, SecretKey key, IvParameterSpec iv,
            SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
        if (esi.enabled == false) {
            throw new NoSuchAlgorithmException(encodedStrings[31] + esi);
        } else if (esi == CipherSuites.NULL_SUITE) {
            return NULL_CIPHER;
        } else {
            return new SslCipher(version, esi, key, iv, random, encrypt);
        }
    }

    private static IvParameterSpec getIvSpec(int ivLength) {
        if (ivCache == null) {
            ivCache = new Hashtable<>(5);
        }
        IvParameterSpec spec = ivCache.get(ivLength);
        if (spec == null) {
            spec = new IvParameterSpec(new byte[ivLength]);
            ivCache.put(ivLength, spec);
        }
        return spec;
    }

    /**
     * Encrypt the data in the buffer in place. For block ciphers a random
     * explicit IV (TLS 1.1 and later) and the padding are added first.
     *
     * @param b the data buffer
     * @param offset the offset into <code>b</code> to start
     * @param len data size
     * @param contentType the SSL/TLS content type
     * @return the size of the encrypted data
     */
    int encrypt(byte[] b, int offset, int len, byte contentType) {
        if (cipher == null) {
            return len;
        }

        if (isGcm(cipher)) {
            return encryptGcm(b, offset, len, contentType);
        }

        try {
            if (blockSize != 0) {
                if (version.value >= ProtocolVersion.TLS11.value) {
                    // Prepend a random explicit IV
                    byte[] pfx = new byte[blockSize];
                    random.nextBytes(pfx);
                    System.arraycopy(b, offset, b, offset + pfx.length, len);
                    System.arraycopy(pfx, 0, b, offset, pfx.length);
                    len += pfx.length;
                }
                len = addPadding(b, offset, len, blockSize);
            }
            if (debug != null && Debug.isOn(encodedStrings[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(encodedStrings[0] + len);
                dumpHex(hd, b, offset, len);
            }
            int n = cipher.update(b, offset, len, b, offset);
            if (n != len) {
                throw new RuntimeException(encodedStrings[2] +
                        cipher.getProvider().getName());
            }
            return n;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Encrypt the remaining data of the buffer in place. For block ciphers
     * a random explicit IV (TLS 1.1 and later) and the padding are added
     * first.
     *
     * @param bb the data buffer
     * @param contentType the SSL/TLS content type
     */
    int encrypt(ByteBuffer bb, Byte contentType) {
        int tempLen = bb.remaining(); //return value
        if (cipher == null) {
            bb.position(bb.limit());
            return tempLen;
        }

        if (isGcm(cipher)) {
            return encryptAead(bb, contentType.byteValue());
        }

        try {
            int offset = bb.position();
            if (blockSize != 0) {
                if (version.value >= ProtocolVersion.TLS11.value) {
                    byte[] pfx = new byte[blockSize];
                    random.nextBytes(pfx);

                    // Move the data up to make room for the explicit IV
                    byte[] temp = null;

                    int remaining = bb.limit();
                    if (bb.hasArray()) {
                        int baseArrayOffset = bb.arrayOffset();
                        byte[] array = bb.array();
                        System.arraycopy(array, baseArrayOffset + offset,
                                array, baseArrayOffset + offset + pfx.length,
                                remaining - offset);
                        bb.limit(remaining + pfx.length);
                    } else {
                        temp = new byte[remaining - offset];
                        bb.get(temp, 0, remaining - offset);
                        bb.position(offset + pfx.length);
                        bb.limit(remaining + pfx.length);
                        bb.put(temp);
                    }

                    bb.position(offset);
                    bb.put(pfx); // set IV into output buffer
                    bb.position(offset);
                }
                tempLen = addPadding(bb, blockSize);
                // rewind to the start of the record
                bb.position(offset);
            }

            if (debug != null && Debug.isOn(encodedStrings[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(encodedStrings[0] + tempLen);
                dumpHex(hd, bb);
                bb.position(offset);
            }

            // Encrypt in place, reading the input from a duplicate of the
            // buffer that also receives the output.
            ByteBuffer origBuf = bb.duplicate();

            int n = cipher.update(origBuf, bb);

            // encryption is in-place only
            // just check to make sure all is well
            if (bb.position() != origBuf.position()) {
                throw new RuntimeException(encodedStrings[3]);
            }

            if (n != tempLen) {
                throw new RuntimeException(encodedStrings[2] +
                        cipher.getProvider().getName());
            }

            return n;
        } catch (ShortBufferException e) {
            RuntimeException iae = new RuntimeException(e.toString());
            iae.initCause(e);
            throw iae;
        }
    }

    int encryptAead(ByteBuffer bb, byte contentType) {
        int pos = bb.position();
        int remaining = bb.remaining();
        int limit = bb.limit();

        // Random explicit nonce
        byte[] explicitNonce = new byte[8];
        random.nextBytes(explicitNonce);

        // Construct TLS AAD(Additional Authentication Data)
        byte[] tls_aad = buildAad(nonceSequence.next(), contentType, remaining);
        // Nonce of the current record: implicit IV followed by explicit nonce
        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), explicitNonce);
        // The actual input text data to be encrypted
        byte[] textToEncrypt = new byte[limit - pos];
        for (int i = 0; i < textToEncrypt.length; i++) {
            textToEncrypt[i] = bb.get(pos + i);
        }
        // - Log the nonce, authentication data and plain text
        if (debug != null && Debug.isOn(encodedStrings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(encodedStrings[18]);
            dumpHex(hd, nonce);
            System.out.println(encodedStrings[19]);
            dumpHex(hd, tls_aad);
            System.out.println(encodedStrings[20] + remaining);
            dumpHex(hd, textToEncrypt);
        }
        // bigger buffer, to accommodate the authentication tag as well
        byte[] encrypted = new byte[(limit - pos) + TAG_LENGTH];
        AlgorithmParameterSpec gcmSpec = new GCMParameterSpec(
                TAG_LENGTH * 8, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmSpec);
            cipher.updateAAD(tls_aad, 0, tls_aad.length);
            cipher.doFinal(
                    textToEncrypt, 0, textToEncrypt.length,
                    encrypted, 0);
            if (debug != null && Debug.isOn(encodedStrings[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(encodedStrings[17]);
                dumpHex(hd, encrypted);
            }
        } catch (Exception e) {
            throw new RuntimeException(encodedStrings[21] + e.getMessage());
        }
        // construct the record: explicit nonce, cipher text and tag
        int length = encrypted.length + explicitNonce.length;
        byte[] output = new byte[length];
        System.arraycopy(explicitNonce, 0, output, 0, explicitNonce.length);
        System.arraycopy(encrypted, 0, output, explicitNonce.length, encrypted.length);
        nonceSequence.advance();
        // get the new position value
        int tmp = pos + length;
        bb.limit(tmp);
        // go back to the position and set output
        bb.position(pos);
        bb.put(output, 0, length);
        bb.position(tmp);
        return length;
    }

    /**
     * Decrypt the data within the specified range.
     */
    int decrypt(byte[] b, int offset, int len, int tagSize, byte contentType)
            throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return decryptGcm(b, offset, len, contentType);
        }
        try {
            int n = cipher.update(b, offset, len, b, offset);
            if (n != len) {
                throw new RuntimeException(encodedStrings[2] +
                        cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(encodedStrings[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dumpHex(hd, b, offset, n);
            }
            if (blockSize != 0) {
                n = removePadding(b, offset, n, tagSize, blockSize, version);

                if (version.value >= ProtocolVersion.TLS11.value) {
                    if (n < blockSize) {
                        throw new BadPaddingException(encodedStrings[8]);
                    }
                    System.arraycopy(b, offset + blockSize, b, offset, n
                            - blockSize);
                    n -= blockSize;
                }
            }
            return n;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    int decrypt(ByteBuffer bb, int tagSize, byte contentType)
            throws BadPaddingException {
        int tempLen = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return tempLen;
        }

        if (isGcm(cipher)) {
            return decryptGcm(bb, contentType);
        }

        try {
            int offset = bb.position();
            // Decrypt in place, reading the input from a duplicate of the
            // buffer that also receives the output.
            ByteBuffer origBuf = bb.duplicate();

            int n = cipher.update(origBuf, bb);
            if (n != tempLen) {
                throw new RuntimeException(encodedStrings[2] +
                        cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(encodedStrings[1])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(encodedStrings[7] + n);
                    ByteArrayOutputStream dump = new ByteArrayOutputStream();

                    ByteBuffer bbb = bb.duplicate();
                    bbb.position(offset);
                    hd.encodeBuffer(bbb, dump);
                    System.out.println(dump.toString(encodedStrings[6]));
                } catch (IOException e) {
                    // ignore
                }
            }

            // remove the padding and the explicit IV
            if (blockSize != 0) {
                bb.position(offset);
                n = removePadding(bb, tagSize, blockSize, version);

                if (version.value >= ProtocolVersion.TLS11.value) {
                    if (n < blockSize) {
                        throw new BadPaddingException(encodedStrings[8]);
                    }

                    byte[] temp = null;

                    int remaining = bb.limit();
                    if (bb.hasArray()) {
                        int baseArrayOffset = bb.arrayOffset();
                        byte[] array = bb.array();
                        System.arraycopy(array,
                            baseArrayOffset + offset + blockSize,
                            array,
                            baseArrayOffset + offset,
                            remaining - offset - blockSize);
                        bb.limit(remaining - blockSize);
                    } else {
                        temp = new byte[remaining - offset - blockSize];
                        bb.position(offset + blockSize);
                        bb.get(temp);
                        bb.position(offset);
                        bb.put(temp);

                        remaining -= blockSize;
                        bb.limit(remaining);
                    }

                    bb.position(bb.limit());
                    n -= blockSize;
                }
            }

            return n;
        } catch (ShortBufferException e) {
            RuntimeException iae = new RuntimeException(e.toString());
            iae.initCause(e);
            throw iae;
        }
    }

    /*
     * Caculate padding length and add padding to the buffer.
     * The minimum padding length is 1. If the data length is a multiple
     * of the block size, one block of padding is added.
     */
    private static int addPadding(byte[] b, int offset, int len, int blockSize) {
        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            int pad = newlen + (blockSize - 1);
            newlen = pad - (pad % blockSize);
        }
        byte padv = (byte) (newlen - len);
        if (b.length < newlen + offset) {
            throw new IllegalArgumentException(encodedStrings[24]);
        }
        offset += len;
        for (int i = 0; i < padv; i++) {
            b[offset++] = (byte)(padv - 1);
        }

        return newlen;
    }

    /*
     * Caculate padding length and add padding to the buffer.
     * The minimum padding length is 1. If the data length is a multiple
     * of the block size, one block of padding is added.
     */
    private static int addPadding(ByteBuffer bb, int blockSize) {
        int len = bb.remaining();
        int offset = bb.position();
        int newlen = len + 1;

        if (newlen % blockSize != 0) {
            int pad = newlen + (blockSize - 1);
            newlen = pad - (pad % blockSize);
        }
        byte padv = (byte)(newlen - len);

        // reset limit, so we could write all the padding
        bb.limit(offset + newlen);
        offset += len;
        for (int i = 0; i < padv; i++) {
            bb.put(offset++, (byte)(padv - 1));
        }

        // position and limit at the end of the padding
        bb.position(offset);
        bb.limit(offset);

        return newlen;
    }

    /*
     * Counts the bytes that differ from and match val, cycling over the
     * range until more than 256 bytes have been compared.
     */
    private static int[] countMatches(byte[] b, int offset, int len, byte val) {
        if (len <= 0) {
            throw new RuntimeException(encodedStrings[32]);
        }

        int count = 0;
        int matches = 0;
        int nonmatches = 0;

        do {
            for (int i = 0; i < len; i++) {
                if (count > 256) {
                    break;
                }
                byte padv = b[offset + i];

                if (padv != val) {
                    nonmatches += 1;
                } else {
                    matches += 1;
                }
                count++;
            }
        } while (count <= 256);

        return (new int[] { nonmatches, matches });
    }

    /*
     * Counts the remaining bytes that differ from and match val, cycling
     * over them until more than 256 bytes have been compared.
     */
    private static int[] countMatches(ByteBuffer bb, byte val) {
        if (!bb.hasRemaining()) {
            throw new RuntimeException(encodedStrings[27]);
        }

        int count = 0;
        int matches = 0;
        int nonmatches = 0;

        bb.mark();
        do {
            while (bb.hasRemaining()) {
                if (count > 256) {
                    break;
                }
                byte padv = bb.get();
                if (padv != val) {
                    nonmatches += 1;
                } else {
                    matches += 1;
                }
                count++;
            }
            bb.reset();
        } while (count <= 256);

        return (new int[] { nonmatches, matches });
    }

    /*
     * Check and remove padding from the decrypted message.
     * The last byte of the data is the padding length.
     */
    private static int removePadding(byte[] b, int offset, int len, int tagSize, int blockSize, ProtocolVersion version)
            throws BadPaddingException {

        int padOffset = offset + len - 1;
        int padding   = b[padOffset] & 0x00FF;  // 0-255 length

        int newlen = len - (padding + 1);

        /*
         * The message must contain at least the tag, so it is an error
         * if there isn't enough data left.
         */
        if ((newlen - tagSize) < 0) {
            //
            // Although the record is erroneous, run the comparison
            // to limit the timing difference between a padding error
            // versus a tag size (MAC or AEAD tag) error.
            //
            countMatches(b, offset, len, (byte)(padding & 0x00FF));
            throw new BadPaddingException(encodedStrings[28] + padding);
        }

        //
        // Run a comparison to get an even distribution of
        // execution time
        //
        int[] results = countMatches(b, (offset + newlen),
            (padding + 1), (byte)(padding & 0x00FF));

        if (version.value >= ProtocolVersion.TLS10.value) {
            /*
             * All of the padding bytes must contain the padding length.
             */
            if (results[0] != 0) {
                throw new BadPaddingException(encodedStrings[30]);
            }
        } else {
            /*
             * Only the last byte (the length) must contain
             * a valid value.
             */
            if (padding > blockSize) {
                throw new BadPaddingException(encodedStrings[29]);
            }
        }

        return newlen;
    }

    /*
     * Check and remove padding from the decrypted message.
     * The last byte of the data is the padding length.
     */
    private static int removePadding(ByteBuffer bb, int macSize, int blockSize,
            ProtocolVersion version) throws BadPaddingException {
        int len = bb.remaining();
        int offset = bb.position();

        int padOffset = offset + len - 1;
        int padding   = bb.get(padOffset) & 0x00FF;  // 0-255 length

        int newlen = len - (padding + 1);

        /*
         * The message must contain at least the MAC, so it is an error
         * if there isn't enough data left.
         */
        if ((newlen - macSize) < 0) {
            //
            // Although the record is erroneous, run the comparison
            // to limit the timing difference between a padding error
            // versus a tag size (MAC or AEAD tag) error.
            //
            countMatches(bb.duplicate(), (byte)(padding & 0x00FF));

            throw new BadPaddingException(encodedStrings[28] + padding);
        }

        //
        // Run a comparison to get an even distribution of
        // execution time
        //
        int[] results = countMatches((ByteBuffer)bb.duplicate().position(
            (offset + newlen)), (byte)(padding & 0x00FF));

        if (version.value >= ProtocolVersion.TLS10.value) {
            /*
             * All of the padding bytes must contain the padding length.
             */
            if (results[0] != 0) {
                throw new BadPaddingException(encodedStrings[30]);
            }
        } else {
            /*
             * Only the last byte (the length) must contain
             * a valid value.
             */
            if (padding > blockSize) {
                throw new BadPaddingException(encodedStrings[29]);
            }
        }

        // set new limit
        bb.position(offset + newlen);
        bb.limit(offset + newlen);

        return newlen;
    }

    byte[] finish(byte[] encrypted) {
        try {
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * Release native resources used by this cipher.
     */
    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
            if ((this.key != null) && (this.key instanceof P11Key)) {
                if (debug != null && Debug.isOn(encodedStrings[12])) {
                    System.out.println(encodedStrings[33]);
                }
                ((P11Key)this.key).rm();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /*
     * See if the current CipherSuite uses an explicit IV.
     */
    boolean getExplicitIv() {
        return explicitIv;
    }

    boolean isNullCipher() {
        return (cipher == null);
    }

    boolean canDecrypt(int macAlgLen, int decryptedLen) {
        if (!explicitIv) {
            return (decryptedLen >= macAlgLen);
        } else if (decryptedLen % blockSize == 0) {
            // MAC plus at least one padding byte, but no less than a block
            int minLen = macAlgLen + 1;
            int blockLen = (minLen >= blockSize) ? minLen : blockSize;
            if (version.value >= ProtocolVersion.TLS11.value) {
                blockLen += blockSize;  // add explicit IV size
            }
            return (decryptedLen >= blockLen);
        } else {
            return false;
        }
    }

    private int encryptGcm(byte[] b, int offset, int len, byte contentType) {
        // TLS AAD = sequence_number + type + protocol_version + length
        byte[] textin = new byte[len];
        System.arraycopy(b, offset, textin, 0, len);
        // Random explicit nonce
        byte[] explicitNonce = new byte[8];
        random.nextBytes(explicitNonce);
        // Construct TLS AAD(Additional Authentication Data)
        byte[] tls_aad = buildAad(nonceSequence.next(), contentType, len);
        // Nonce of the current record: implicit IV followed by explicit nonce
        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), explicitNonce);
        // The debug functionality
        if (debug != null && Debug.isOn(encodedStrings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(encodedStrings[18]);
            dumpHex(hd, nonce);
            System.out.println(encodedStrings[19]);
            dumpHex(hd, tls_aad);
            System.out.println(encodedStrings[20] + len);
            dumpHex(hd, textin);
        }
        // bigger buffer, to accommodate the authentication tag as well
        byte[] encrypted = new byte[len + TAG_LENGTH];
        AlgorithmParameterSpec gcmSpec = new GCMParameterSpec(
                TAG_LENGTH * 8, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmSpec);
            if (debug != null && Debug.isOn(encodedStrings[12])) {
                System.out.println(encodedStrings[13] + cipher.getAlgorithm() +
                                       encodedStrings[14] +
                                       cipher.getProvider());
            }
            cipher.updateAAD(tls_aad, 0, tls_aad.length);
            cipher.doFinal(textin, 0, textin.length, encrypted, 0);
        } catch (Exception e) {
            throw new RuntimeException(encodedStrings[21] + e.getMessage());
        }
        // construct the record: explicit nonce, cipher text and tag
        int length = len + TAG_LENGTH + explicitNonce.length;
        byte[] output = new byte[length];
        System.arraycopy(explicitNonce, 0, output, 0, explicitNonce.length);
        System.arraycopy(encrypted, 0, output, explicitNonce.length, encrypted.length);
        System.arraycopy(output, 0, b, offset, output.length);
        // Log the encrypted data
        if (debug != null && Debug.isOn(encodedStrings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(encodedStrings[25] + encrypted.length);
            dumpHex(hd, encrypted);
        }
        nonceSequence.advance();
        return length;
    }

    /*
     * Decrypts a GCM record: explicit nonce, cipher text and tag.
     */
    private int decryptGcm(ByteBuffer bb, byte contentType) {
        int pos = bb.position();
        int limit = bb.limit();
        // Get the explicit nonce bytes
        byte[] explicitNonce = new byte[8];
        for (int i = 0; i < explicitNonce.length; i++) {
            explicitNonce[i] = bb.get(pos + i);
        }
        // Nonce of the current record: implicit IV followed by explicit nonce
        byte[] sourceIV = ((IvParameterSpec)paramSpec).getIV();

        byte[] nonce = buildNonce(sourceIV, explicitNonce);

        // Construct TLS AAD(Additional Authentication Data)
        int aadRecordDecryptedLength = limit - pos - explicitNonce.length - TAG_LENGTH;
        byte[] tls_aad = buildAad(nonceSequence.next(), contentType, aadRecordDecryptedLength);
        byte[] encrypted = new byte[aadRecordDecryptedLength + TAG_LENGTH];
        byte[] decrypted = new byte[aadRecordDecryptedLength];
        // The actual input text data to be decrypted
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = bb.get(pos + explicitNonce.length + i);
        }
        try {
            AlgorithmParameterSpec gcmSpec = new GCMParameterSpec(
                    TAG_LENGTH * 8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, this.key, gcmSpec);
            if (debug != null && Debug.isOn(encodedStrings[12])) {
                System.out.println(encodedStrings[13] + cipher.getAlgorithm() +
                                       encodedStrings[14] +
                                       cipher.getProvider());
            }
            cipher.updateAAD(tls_aad, 0, tls_aad.length);
            cipher.doFinal(
                    encrypted, 0, encrypted.length,
                    decrypted, 0);
        } catch (Exception e) {
            throw new RuntimeException(encodedStrings[10] + e.getMessage());
        }
        // - Log the nonce, authentication data and decrypted data
        if (debug != null && Debug.isOn(encodedStrings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(encodedStrings[11]);
            dumpHex(hd, nonce);
            System.out.println(encodedStrings[9]);
            dumpHex(hd, tls_aad);
            System.out.println(encodedStrings[15] + decrypted.length);
            dumpHex(hd, decrypted);
        }
        // put back the decrypted text data into the original byte buffer provided
        bb.put(decrypted, 0, aadRecordDecryptedLength);
        bb.limit(pos + aadRecordDecryptedLength);
        nonceSequence.advance();
        return aadRecordDecryptedLength;
    }

    // remove explicit nonce and authentication tail from input arrays
    private int decryptGcm(byte[] b, int offset, int len, byte contentType)
            throws BadPaddingException {
        byte[] encrypted = new byte[len];
        System.arraycopy(b, offset, encrypted, 0, len);
        // Get the explicit nonce bytes
        byte[] explicitNonce = new byte[8];
        System.arraycopy(encrypted, 0, explicitNonce, 0, explicitNonce.length);
        // Nonce of the current record: implicit IV followed by explicit nonce
        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), explicitNonce);
        byte[] tmp = new byte[encrypted.length - explicitNonce.length];
        System.arraycopy(encrypted, explicitNonce.length, tmp, 0, tmp.length);
        encrypted = tmp;
        // Construct TLS AAD(Additional Authentication Data)
        byte[] tls_aad = buildAad(nonceSequence.next(), contentType, encrypted.length - TAG_LENGTH);
        byte[] decrypted = new byte[encrypted.length - TAG_LENGTH];
        // Debug strings
        if (debug != null && Debug.isOn(encodedStrings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(encodedStrings[11]);
            dumpHex(hd, nonce);
            System.out.println(encodedStrings[9]);
            dumpHex(hd, tls_aad);
            System.out.println(encodedStrings[23] + encrypted.length);
            dumpHex(hd, encrypted);
        }
        try {
            AlgorithmParameterSpec gcmSpec = new GCMParameterSpec(
                    TAG_LENGTH * 8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, this.key, gcmSpec);
            if (debug != null && Debug.isOn(encodedStrings[12])) {
                System.out.println(encodedStrings[13] + cipher.getAlgorithm() +
                                       encodedStrings[14] +
                                       cipher.getProvider());
            }
            cipher.updateAAD(tls_aad, 0, tls_aad.length);
            cipher.doFinal(
                    encrypted, 0, encrypted.length,
                    decrypted, 0);
        } catch (Exception e) {
            throw new RuntimeException(encodedStrings[10] + e.getMessage());
        }
        if (debug != null && Debug.isOn(encodedStrings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(encodedStrings[15] + decrypted.length);
            dumpHex(hd, decrypted);
        }
        int actualResultLength = len - explicitNonce.length - TAG_LENGTH;
        // Return the result back
        System.arraycopy(decrypted, 0, b, offset, decrypted.length);
        nonceSequence.advance();
        return actualResultLength;
    }

    private boolean isGcm(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(encodedStrings[4]);
    }

    // AAD: sequence number, content type, protocol version and record length
    private byte[] buildAad(byte[] seqNumber, byte contentType, int recordLength) {
        byte[] tls_aad = new byte[13];
        System.arraycopy(seqNumber, 0, tls_aad, 0, seqNumber.length);
        tls_aad[8] = contentType;
        tls_aad[9] = version.major;
        tls_aad[10] = version.minor;
        tls_aad[tls_aad.length - 2] = (byte)(recordLength >> 8);
        tls_aad[tls_aad.length - 1] = (byte)recordLength;
        return tls_aad;
    }

    private byte[] buildNonce(byte[] sourceIV, byte[] explicitNonce) {
        byte[] nonce = new byte[12];
        int IV_SIZE = sourceIV.length;
        System.arraycopy(sourceIV, 0, nonce, 0, IV_SIZE);
        System.arraycopy(explicitNonce, 0, nonce, IV_SIZE, 8);
        return nonce;
    }

    private static void dumpHex(HexDumpEncoder hd, byte[] dumpit) {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();

        if (dumpit == null) {
            System.out.println(encodedStrings[5]);
        } else {
            try {
                hd.encodeBuffer(dumpit, dump);
                System.out.println(dump.toString(encodedStrings[6]));
                dump.reset();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static void dumpHex(HexDumpEncoder hd, byte [] dumpit, int offset, int len) {
        byte[] b = new byte[len];
        System.arraycopy(dumpit, offset, b, 0, len);
        dumpHex(hd, b);
    }

    private static void dumpHex(HexDumpEncoder hd, ByteBuffer dumpit) {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        if (dumpit.limit() == 0) {
            System.out.println(encodedStrings[5]);
        } else {
            try {
                hd.encodeBuffer(dumpit, dump);
                System.out.println(dump.toString(encodedStrings[6]));
                dump.reset();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    // First unmasking step: a single character is XORed with 0x34,
    // longer and empty strings pass through unchanged
    private static char[] xorDecode(String encoded) {
        char[] decoded = encoded.toCharArray();
        if (decoded.length == 0) {
            return decoded;
        }
        do {
            if (decoded.length >= 2) {
                return decoded;
            }
        } while (decoded.length == 0);

        decoded[0] ^= 0x34;

        return decoded;
    }

    // Second unmasking step: every character is XORed with a five-value key
    private static String toDecodedString(char[] decodedChars) {
        char[] outChars = decodedChars;

        int ixc = 0;
        while (ixc < outChars.length) {
            int mask;
            switch (ixc % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 52;
                    break;
            }
            outChars[ixc] ^= mask;
            ixc++;
        }
        return new String(outChars).intern();
    }
}
