/*
 * Signs or verifies data through a Signature in one of two modes. In digest mode the input bytes
 * go to separate MD5 and SHA-1 digests. At sign or verify time their 36-byte concatenation becomes
 * the signature's only input. Otherwise the bytes go straight to the Signature. Digest mode is
 * turned on only for the algorithm name held at index 3. The version-aware constructor also limits
 * it to versions below TLS 1.2. Calls must come as an init method, then any number of updates,
 * then sign or verify, which consumes the digests and leaves them ready for the next run.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class CompositeSignature {
	private static final Debug debug;

	private Signature signature;
	private MessageDigest md5Digest;
	private MessageDigest sha1Digest;	
	/**
	 * Set only by the constructors and decides where every update goes; read directly by other
	 * classes in the package.
	 */
	boolean useDigests = false;
	/**
	 * True while both digests hold no data, so resetDigests skips needless resets; updates clear
	 * it and finishing the digests sets it again.
	 */
	private boolean digestsReset;
	
	CompositeSignature(String algName) throws NoSuchAlgorithmException {
		signature = CryptoFactory.getSignature(algName);
		// This constructor enables digest mode for that name whatever the protocol version.
		if (algName.equals(_strings[3])) {
			useDigests = true;
			md5Digest = CryptoFactory.getMD5();
			sha1Digest = CryptoFactory.getSHA1();
			digestsReset = true;
		}
	}

	CompositeSignature(String algName, ProtocolVersion version) throws NoSuchAlgorithmException {
		signature = CryptoFactory.getSignature(algName);
		if (algName.equals(_strings[3])) {
			// For example, at TLS 1.2 or later the name still selects the Signature, but data is
			// fed to it directly and no digests are created.
			if (version.value < ProtocolVersion.TLS12.value) {
				useDigests = true;
				md5Digest = CryptoFactory.getMD5();
				sha1Digest = CryptoFactory.getSHA1();
				digestsReset = true;
			}
		}
	}

	/**
	 * Replaces both digests but leaves useDigests and digestsReset unchanged; in direct mode the
	 * update methods never touch them.
	 */
	void setDigests(MessageDigest md5Digest, MessageDigest sha1Digest) {
		this.md5Digest = md5Digest;
		this.sha1Digest = sha1Digest;
	}

	private void resetDigests() {
		if (!digestsReset) {
			md5Digest.reset();
			sha1Digest.reset();
			digestsReset = true;
		}
	}

	void initVerify(PublicKey key) throws InvalidKeyException {
		signature.initVerify(key);
		// Prints only when a Debug instance exists and the option at index 0 is on; the line shows
		// the key algorithm and the signature provider.
		if ((debug != null) && Debug.isOn(_strings[0])) {
			System.out.println(_strings[2] + key.getAlgorithm() + _strings[4] + signature.getProvider());
		}
	}

	void initSign(PrivateKey key) throws InvalidKeyException {
		// Clears any data left in the digests by an earlier run that was never finished, so it
		// does not leak into the new signature.
		if (useDigests) {
			resetDigests();
		}
		signature.initSign(key);
		if ((debug != null) && Debug.isOn(_strings[0])) {
			System.out.println(_strings[2] + key.getAlgorithm() + _strings[1] + signature.getProvider());
		}
	}

	void initSignWithRandom(PrivateKey key, SecureRandom random) throws InvalidKeyException {
		if (useDigests) {
			resetDigests();
		}
		signature.initSign(key, random);
		if ((debug != null) && Debug.isOn(_strings[0])) {
			System.out.println(_strings[2] + key.getAlgorithm() + _strings[1] + signature.getProvider());
		}
	}

	void updateByte(byte b) throws SignatureException {
		if (useDigests) {
			// Marks the digests as holding data so a later initSign will reset them.
			digestsReset = false;
			md5Digest.update(b);
			sha1Digest.update(b);
		} else {
			signature.update(b);
		}
	}

	void update(byte[] data) throws SignatureException {
		// Delegates to updateRange over the whole array.
		updateRange(data, 0, data.length);
	}

	void updateRange(byte[] data, int offset, int length) throws SignatureException {
		if (useDigests) {
			digestsReset = false;
			md5Digest.update(data, offset, length);
			sha1Digest.update(data, offset, length);
		} else {
			signature.update(data, offset, length);
		}
	}
	
	private byte[] finishDigests() throws DigestException {
		if (useDigests) {
			// 16 MD5 bytes at offset 0 followed by 20 SHA-1 bytes at offset 16 give exactly 36.
			byte[] data = new byte[36];
			md5Digest.digest(data, 0, 16);
			sha1Digest.digest(data, 16, 20);
			// MessageDigest.digest resets each digest, so they are empty again.
			digestsReset = true;
			return data;
		} else {
			// Returned only in direct mode; sign and verify call this only when useDigests is
			// true.
			return null;
		}
	}

	byte[] sign() throws SignatureException {
		try {
			if (useDigests) {
				byte[] digests = finishDigests();
				signature.update(digests);
			}
		} catch (GeneralSecurityException e) {
			// A DigestException from writing into the buffer is rethrown as a SignatureException
			// with the original kept as its cause.
			throw (SignatureException)new SignatureException().initCause(e);
		}
		return signature.sign();
	}

	boolean verify(byte[] sigBytes) throws SignatureException {
		try {
			if (useDigests) {
				byte[] digests = finishDigests();
				signature.update(digests);
			}
		} catch (GeneralSecurityException e) {
			throw (SignatureException)new SignatureException().initCause(e);
		}
		// Verifies against the whole sigBytes array; verifyRange below takes a slice instead.
		return signature.verify(sigBytes, 0, sigBytes.length);
	}

	boolean verifyRange(byte[] sigBytes, int offset, int length)
			throws SignatureException {
		try {
			if (useDigests) {
				signature.update(finishDigests());
			}
		} catch (GeneralSecurityException e) {
			throw (SignatureException)new SignatureException().initCause(e);
		}
		return signature.verify(sigBytes, offset, length);
	}
	
	// A single-char string first gets its char XORed with 0x3f
	private static char[] toXorChars(String src) {
		// Strings of any other length pass through unchanged.
		char[] chars = src.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3f;
		}
		return chars;
	}

	// Each char is XORed with a repeating five-value key
	private static String fromXorChars(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 17;
				break;
			case 1:
				key = 86;
				break;
			case 2:
				key = 66;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 63;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal results share one instance.
		return new String(chars).intern();
	}
	
	private static final String[] _strings;
	static {
		String[] s = new String[5];
		s[0] = fromXorChars(toXorChars(""));
		s[1] = fromXorChars(toXorChars(""));
		s[2] = fromXorChars(toXorChars(""));
		s[3] = fromXorChars(toXorChars(""));
		s[4] = fromXorChars(toXorChars(""));
		_strings = s;
		// Debug.getInstance may give null, which is why each debug print first tests debug for
		// null.
		debug = Debug.getInstance(fromXorChars(toXorChars("")));
	}	
}
