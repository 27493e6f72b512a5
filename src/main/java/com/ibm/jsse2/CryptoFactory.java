/*
 * Wraps JCA getInstance look-ups, which take the first installed provider offering the algorithm.
 * Also converts elliptic curve points to and from the uncompressed byte form.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

/**
 * The JCA look-ups of the provider, and the uncompressed encoding of
 * elliptic curve points.
 */
final class CryptoFactory {
    private CryptoFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    static MessageDigest getMD5() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    static MessageDigest getSHA1() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");
    }

    static SecureRandom getSecureRandom() {
        // Returns a new generator on each call; callers share none.
        return new SecureRandom();
    }

    /** The point as 04 || x || y, each coordinate as long as the field. */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // Coordinate length is the field size rounded up to whole bytes. Example: a 256-bit field
        // gives 32, so 65 bytes in all; a 521-bit field gives 66 and 133.
        int size = (curve.getField().getFieldSize() + 7) / 8;
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        putCoordinate(point.getAffineX(), encoded, 1, size);
        putCoordinate(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    private static void putCoordinate(BigInteger value, byte[] out, int offset, int size) {
        // toByteArray may add a leading sign byte, which is skipped. Shorter values are
        // right-aligned, so the zeros of the new array pad them. Example: a 33-byte result for
        // size 32 drops its first byte; a 31-byte result lands one byte in.
        byte[] bytes = value.toByteArray();
        int skip = bytes.length > size ? bytes.length - size : 0;
        System.arraycopy(bytes, skip, out, offset + size - (bytes.length - skip), bytes.length - skip);
    }

    /** Decodes an uncompressed point; any other form is an IOException. */
    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws java.io.IOException {
        int size = (curve.getField().getFieldSize() + 7) / 8;
        // Example: for a 256-bit field, anything but 65 bytes starting with 4 is refused.
        if (encoded.length != 1 + 2 * size || encoded[0] != 4) {
            throw new java.io.IOException("Only uncompressed points are supported");
        }
        // Signum 1 reads each coordinate as unsigned, so a high first byte does not make it
        // negative.
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size)),
                new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
    }
}
