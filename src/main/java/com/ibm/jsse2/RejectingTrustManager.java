/*
 * Acts as a single shared trust manager that accepts nothing. Every check variant throws a
 * CertificateException whatever chain, type, socket or engine it gets, even null. It also reports
 * no accepted issuers. The two-argument client check throws the message at index 1, and every
 * other check throws the one at index 0.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class RejectingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
	/**
	 * Typed as X509TrustManager, but the object is an X509ExtendedTrustManager, so callers can use
	 * the socket and engine variants after a cast.
	 */
	static final X509TrustManager INSTANCE = new RejectingTrustManager();
	
	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private RejectingTrustManager() {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The only check that uses the message at index 1.
		throw new CertificateException(_strings[1]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException(_strings[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A new empty array on each call, never null, so callers see zero trusted issuers.
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		throw new CertificateException(_strings[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		throw new CertificateException(_strings[0]);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		throw new CertificateException(_strings[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		throw new CertificateException(_strings[0]);
	}

	// Each char of a stored string is XORed with a repeating five-value key
	private static String decode(String encoded) {
		// Decodes a copy of the chars, leaving the argument unchanged.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 9;
				break;
			default:
				key = 42;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * Exception messages: index 0 serves five of the six check methods and index 1 only the
	 * two-argument client check.
	 */
	private static final String[] _strings;
	static {
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		_strings = s;
	}
}
