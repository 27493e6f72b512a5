/*
 * Holds one side of a finite-field Diffie-Hellman exchange. A constructor picks a prime and
 * generator, and initialize generates key pairs, retrying through generateValidKeyPair until
 * KeyValidator accepts one, then keeps its private key and public value. computeSecret builds the
 * peer's public key over the same prime and generator, optionally validates it, and runs a
 * one-phase KeyAgreement with the stored private key. The static initializer builds the string
 * table, which supplies algorithm names, debug options and messages, and the parameter constants
 * before any instance exists.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyValidator;

final class DhKeyPair {
    private BigInteger prime;
    private BigInteger generator;
    private BigInteger publicValue;
    private PrivateKey privateKey;

    private static int maxAttempts;
    private static final Debug debug;

    static final BigInteger defaultPrime;
    static final BigInteger defaultGenerator;
    static final BigInteger altPrimeA;
    static final BigInteger primaryPrime;
    static final BigInteger primaryGenerator;
    static final BigInteger altGeneratorA;
    static final BigInteger secondaryPrime;
    static final BigInteger secondaryGenerator;
    static final BigInteger altGeneratorB;

    /**
     * When paramFlag is false the default pair is used. When it is true, the primary pair is used
     * only when the parameter mode is not 1 and the parameter level is 0; every other case takes
     * the secondary pair, e.g. mode 1 with level 0.
     */
    DhKeyPair(boolean paramFlag, SecureRandom prng) {
	if (paramFlag) {
	    if (ConstraintSettings.getParameterMode() != 1 &&
		ConstraintSettings.getParameterLevel() == 0) {
		prime = primaryPrime;
		generator = primaryGenerator;
	    } else {
		prime = secondaryPrime;
		generator = secondaryGenerator;
	    }
	} else {
	    prime = defaultPrime;
	    generator = defaultGenerator;
	}

	initialize(prime, generator, prng);
    }

    DhKeyPair(BigInteger prime, BigInteger generator, SecureRandom prng) {
	this.prime = prime;
	this.generator = generator;

	initialize(prime, generator, prng);
    }

    /**
     * Sets privateKey and publicValue as side effects, and computeSecret depends on both. Any
     * generation or validation failure, including rejection on every attempt, ends as a
     * RuntimeException.
     */
    void initialize(BigInteger prime, BigInteger generator, SecureRandom prng) {
      try {
	KeyPairGenerator gen = CryptoFactory.getKeyPairGenerator(strings[1]);

	gen.initialize(new DHParameterSpec(prime, generator), prng);

	if (debug != null && Debug.isOn(strings[3]))
	  System.out.println(strings[0] + gen.getProvider());

	// Retry until the generated public value passes validation

	DHPublicKeySpec spec = generateValidKeyPair(gen);

	if (spec == null)
	  throw new RuntimeException(strings[2]);

	publicValue = spec.getY();
      } catch (GeneralSecurityException gse) {
	throw new RuntimeException(strings[2], gse);
      }
    }

    /**
     * A DHPublicKey is read directly, while other key types go through a key factory, and any
     * failure there is wrapped in RuntimeException.
     */
    static DHPublicKeySpec toKeySpec(PublicKey key) {
      if (key instanceof DHPublicKey) {
        DHPublicKey dk = (DHPublicKey) key;
        DHParameterSpec params = dk.getParams();
        return new DHPublicKeySpec(dk.getY(), params.getP(), params.getG());
      } else {
        try {
          return CryptoFactory.getKeyFactory(strings[4])
            .getKeySpec(key, DHPublicKeySpec.class);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }

    BigInteger getPrime() {
	return prime;
    }

    BigInteger getGenerator() {
	return generator;
    }

    BigInteger getPublicValue() {
	return publicValue;
    }

    /*
     * Turns the peer's public value into a real key, and
     * uses that plus the local private key to compute the common
     * secret.
     */
    SecretKey computeSecret(BigInteger peerPublicValue, boolean skipValidation)
	throws IOException {

	try {

	    KeyFactory keyfact = CryptoFactory.getKeyFactory(strings[1]);
	    // The peer value is paired with this object's prime and generator, so both sides must
	    // share parameters.
	    DHPublicKeySpec keyspec = new DHPublicKeySpec(peerPublicValue, prime,
		    generator);
	    PublicKey pubkey = keyfact.generatePublic(keyspec);

	    /*
	     * key agreement
	     */
	    KeyAgreement keyag = CryptoFactory.getKeyAgreement(strings[1]);

	    if (debug != null && Debug.isOn(strings[3]))
	      System.out.println(strings[6] + keyag.getProvider());

	    // validate the peer's public key unless asked to skip it
	    if (!skipValidation) {
		// A rejected peer value becomes SSLHandshakeException, an IOException, so it leaves
		// through the throws clause rather than the handler below.
		try {
		    KeyValidator.validate(keyspec);
		} catch (InvalidKeyException ike) {
		    throw new SSLHandshakeException(ike.getMessage());
		}
	    }

	    // The private key must be set before doPhase.
	    keyag.init(privateKey);

	    if (debug != null && Debug.isOn(strings[3]))
	      System.out.println(strings[7] + keyag.getProvider());

	    // Passing true marks the only phase, since a two-party exchange needs just the peer key.
	    keyag.doPhase(pubkey, true);

	    return keyag.generateSecret(strings[5]);
	} catch (GeneralSecurityException gse) {
	    throw new RuntimeException(strings[8], gse);
	}
    }

    // Generates key pairs until one passes validation, giving up
    // after maxAttempts + 1 tries.
    private DHPublicKeySpec generateValidKeyPair(KeyPairGenerator gen)
	    throws GeneralSecurityException {

	// With maxAttempts 2, tries run for i = 0, 1 and 2, and a failure at i = 2 rethrows. The null
	// return is reached only when maxAttempts is negative and the loop never runs.
	for (int i = 0; i <= maxAttempts; i++) {
	    KeyPair kpair = gen.generateKeyPair();
	    // This is overwritten on every try, so the kept private key matches the returned public
	    // value.
	    privateKey = kpair.getPrivate();

            DHPublicKeySpec keySpec = toKeySpec(kpair.getPublic());

	    // If the key is valid, we can finish. Otherwise, we need to
	    // throw away the key and try again
	    try {
		KeyValidator.validate(keySpec);

		return keySpec;
	    } catch (InvalidKeyException e) {

		if (i == maxAttempts) {
		    // Too many attempts
		    throw e;
		}
	    }
	}

	return null;
    }

    private static final String[] strings;

    /**
     * Only a one-character input is changed; empty and longer inputs pass through untouched.
     */
    private static char[] xorChars(String strFrom) {
      char[] array = strFrom.toCharArray();
      if (array.length < 2) {
        if (array.length == 0) return array;
        array[0] ^= 107;
      }
      return array;
    }

    /**
     * XORs each char in place with one of five key chars chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] array) {
      for (int i = 0; i < array.length; i++) {
        array[i] ^= i % 5 == 0 ? 'H' :
          (i % 5 == 1 ? '\022' : (i % 5 == 2 ? '\160' :
          (i % 5 == 3 ? 'X' : 'k')));
      }
      return new String(array).intern();
    }

    static {
      // Decode the obfuscated string table
      String[] encoded = {"", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", ""};
      // The table must be filled before the constants below parse its entries as hexadecimal.
      strings = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++)
        strings[i] = decodeString(xorChars(encoded[i]));

      maxAttempts = 2;

      debug = Debug.getInstance(decodeString(xorChars("")));

      defaultPrime = new BigInteger(strings[10], 16);
      defaultGenerator = new BigInteger(strings[17], 16);
      altPrimeA = new BigInteger(strings[16], 16);
      primaryPrime = new BigInteger(strings[14], 16);
      primaryGenerator = new BigInteger(strings[9], 16);
      altGeneratorA = new BigInteger(strings[15], 16);
      secondaryPrime = new BigInteger(strings[11], 16);
      secondaryGenerator = new BigInteger(strings[12], 16);
      altGeneratorB = new BigInteger(strings[13], 16);
    }
}
