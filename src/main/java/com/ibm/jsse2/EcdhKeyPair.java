/*
 * Holds one side of an elliptic-curve Diffie-Hellman exchange. The key pair is either supplied or
 * generated on a named curve through CryptoFactory. The stored private key later drives a
 * one-phase KeyAgreement. computeSecretFromBytes decodes a peer point onto this pair's own curve
 * and passes the resulting key to computeSecret, and every provider failure surfaces as a
 * RuntimeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

final class EcdhKeyPair {
    private PrivateKey privateKey;
    private ECPublicKey publicKey;

    private static final Debug debug;

    /**
     * The cast throws ClassCastException when pub is not an ECPublicKey.
     */
    EcdhKeyPair(PrivateKey priv, PublicKey pub) {
	privateKey = priv;
	publicKey = (ECPublicKey) pub;
    }

    // Generates a new key pair on the named curve.
    EcdhKeyPair(String curveId, SecureRandom prng) {
      try {
	KeyPairGenerator gen = CryptoFactory.getKeyPairGenerator(
	  strings[3]);

	gen.initialize(new ECGenParameterSpec(curveId), prng);

	if (debug != null && Debug.isOn(strings[2]))
	  System.out.println(strings[1] + gen.getProvider());
	
	KeyPair kp = gen.generateKeyPair();

	privateKey = kp.getPrivate();
	publicKey = (ECPublicKey) kp.getPublic();
      } catch (GeneralSecurityException gse) {
	throw new RuntimeException(strings[0], gse);
      }
    }

    // Generates a new key pair on the curve described by the parameters.
    EcdhKeyPair(ECParameterSpec params, SecureRandom prng) {
      try {
	KeyPairGenerator gen = CryptoFactory.getKeyPairGenerator(
	  strings[3]);

	// The parameters are mapped to a curve id and then to a name. The key is therefore generated
	// on the curve that SupportedCurvesExtension names for them, not from params directly.
	String curveId = SupportedCurvesExtension
	  .getCurveName(SupportedCurvesExtension.getCurveId(params));

	gen.initialize(new ECGenParameterSpec(curveId), prng);

	if (debug != null && Debug.isOn(strings[2]))
	  System.out.println(strings[1] + gen.getProvider());

	KeyPair kp = gen.generateKeyPair();

	privateKey = kp.getPrivate();
	publicKey = (ECPublicKey) kp.getPublic();
      } catch (GeneralSecurityException gse) {
	throw new RuntimeException(strings[0], gse);
      }
    }

    PublicKey getPublicKey() {
	return publicKey;
    }
    
    SecretKey computeSecret(PublicKey pub) {
        try {
            KeyAgreement ka =
                    CryptoFactory
                            .getKeyAgreement(strings[5]);

            // The agreement is initialised with the private key before the peer key is supplied.
            ka.init(privateKey);
            if (debug != null && Debug.isOn(strings[2]))
                System.out.println(strings[4] + ka.getProvider());
            // Passing true ends the agreement after this single peer key.
            ka.doPhase(pub, true);
            return ka.generateSecret(strings[6]);
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(strings[7], gse);
        }
    }

    SecretKey computeSecretFromBytes(byte[] pointBytes) {
        try {
            // The peer point is decoded with this key's own curve and parameters, so the peer must
            // use the same curve.
            ECParameterSpec param = publicKey.getParams();

            ECPoint point = CryptoFactory.decodePoint(
                    pointBytes, param.getCurve());
            ECPublicKeySpec publicKeySpec =
                    new ECPublicKeySpec(point, param);
            // This local shadows the field, which has already supplied the parameters above.
            PublicKey publicKey =
                    CryptoFactory
                            .getKeyFactory(strings[3])
                            .generatePublic(publicKeySpec);
            return computeSecret(publicKey);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[7], e);
        } catch (IOException e) {
            // A decoding IOException is wrapped the same way as provider failures.
            throw new RuntimeException(strings[7], e);
        }
    }

    private static final String[] strings;

    /**
     * Only a one-character input is changed; empty and longer inputs are returned as they are.
     */
    private static char[] xorChars(String strFrom) {
      char[] array = strFrom.toCharArray();
      if (array.length < 2) {
        if (array.length == 0) return array;
        array[0] ^= 115;
      }
      return array;
    }

    /**
     * XORs each char in place with one of five key chars chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] array) {
      for (int i = 0; i < array.length; i++) {
        array[i] ^= i % 5 == 0 ? ')' :
          (i % 5 == 1 ? 'o' : (i % 5 == 2 ? '7' :
          (i % 5 == 3 ? 'N' : 's')));
      }
      return new String(array).intern();
    }

    static {
      // Decode the obfuscated string table
      String[] encoded = {"", "", "", "", "", "", "", ""};
      // The table is filled before debug is looked up, so both are ready once class initialization
      // ends.
      strings = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++)
        strings[i] = decodeString(xorChars(encoded[i]));

      debug = Debug.getInstance(decodeString(xorChars("")));
    }
}
