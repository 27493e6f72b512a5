/*
 * Wraps another X509TrustManager and, when a handshake supplies a socket or an engine, adds
 * endpoint-identity and algorithm-constraint checks after the wrapped manager has accepted the
 * chain. The two-argument checks and getAcceptedIssuers only pass through. The socket and engine
 * paths do the same steps. Each takes the handshake session, checks the peer host against chain[0]
 * if an endpoint identification algorithm is set, and builds a ConstraintsChecker based on the
 * negotiated protocol version. It then runs an AlgorithmChecker over every certificate in the
 * chain. A constraint failure is turned into a CertificateException.
 */
package com.ibm.jsse2;

import com.ibm.security.cert.AlgorithmChecker;

import java.net.Socket;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class AlgorithmCheckingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
	/**
	 * Makes the actual trust decision; this class never overrides its verdict and only adds
	 * further checks that can reject.
	 */
	private final X509TrustManager delegate;
	
	AlgorithmCheckingTrustManager(X509TrustManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		// The delegate runs first, so a chain it rejects throws before any identity or constraint
		// check is done.
		delegate.checkClientTrusted(chain, authType);
		checkSocketConstraints(chain, authType, socket, true);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
		checkSocketConstraints(chain, authType, socket, false);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
		checkEngineConstraints(chain, authType, engine, true);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
		checkEngineConstraints(chain, authType, engine, false);
	}

	private void checkSocketConstraints(X509Certificate[] chain, String authType, Socket socket, boolean client) throws CertificateException {
		// The extra checks run only for a non-null, connected SSLSocket; any other socket returns
		// quietly, leaving the delegate's verdict as the only check.
		if ((socket != null) && socket.isConnected() && (socket instanceof SSLSocket)) {
			SSLSocket sslSocket = (SSLSocket)socket;
			SSLSession sesh = sslSocket.getHandshakeSession();
			// The handshake session supplies the peer host and protocol below, so a missing
			// session rejects the chain outright with the message at index 1.
			if (sesh == null) {
				throw new CertificateException(_strings[1]);
			}
			String algId = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
			// A null or empty algorithm skips the host check; otherwise the first certificate, the
			// peer's own, is matched against the session's peer host.
			if ((algId != null) && !algId.isEmpty()) {
				ValidatingTrustManager.checkIdentity(sesh.getPeerHost(), chain[0], algId);
			}
			String[] certSigAlg = null;
			ProtocolVersion version = ProtocolVersion.forName(sesh.getProtocol());
			ConstraintsChecker constraintsChecker;
			// For TLS 1.2 and later on an ExtendedSSLSession, the checker also gets the locally
			// supported signature algorithms; every other case builds it from the socket alone.
			if (version.value >= ProtocolVersion.TLS12.value) {
				if (sesh instanceof ExtendedSSLSession) {
					certSigAlg = ((ExtendedSSLSession)sesh).getLocalSupportedSignatureAlgorithms();
					constraintsChecker = new ConstraintsChecker(sslSocket, certSigAlg, true);
				} else {
					constraintsChecker = new ConstraintsChecker(sslSocket, true);
				}
			} else {
				constraintsChecker = new ConstraintsChecker(sslSocket, true);
			}
			AlgorithmChecker checker = new AlgorithmChecker(constraintsChecker);
			try {
				checker.init(false);
				// Walks the array from its last entry to its first, so a three-certificate chain
				// is checked at index 2, then 1, then 0; no critical extensions are passed.
				for (int i = chain.length - 1; i >= 0; i--) {
					checker.check(chain[i], Collections.<String>emptySet());
	            }
			} catch (CertPathValidatorException e) {
				// Any constraint violation becomes a CertificateException with the message at
				// index 0, the exception type callers of a trust manager expect.
				throw new CertificateException(_strings[0]);
			}
		}
	}
	
	/**
	 * Same steps as the socket variant, but the only precondition is a non-null engine; there is
	 * no connected-state test.
	 */
	private void checkEngineConstraints(X509Certificate[] chain, String authType, SSLEngine engine, boolean client) throws CertificateException {
		if (engine != null) {
			SSLSession sesh = engine.getHandshakeSession();
			if (sesh == null) {
				throw new CertificateException(_strings[1]);
			}
			String algId = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
			if ((algId != null) && !algId.isEmpty()) {
				ValidatingTrustManager.checkIdentity(sesh.getPeerHost(), chain[0], algId);
			}
			String[] certSigAlg = null;
			ProtocolVersion version = ProtocolVersion.forName(sesh.getProtocol());
			ConstraintsChecker constraintsChecker;
			if (version.value >= ProtocolVersion.TLS12.value) {
				if (sesh instanceof ExtendedSSLSession) {
					certSigAlg = ((ExtendedSSLSession)sesh).getLocalSupportedSignatureAlgorithms();
					constraintsChecker = new ConstraintsChecker(engine, certSigAlg, true);
				} else {
					constraintsChecker = new ConstraintsChecker(engine, true);
				}
			} else {
				constraintsChecker = new ConstraintsChecker(engine, true);
			}
			AlgorithmChecker checker = new AlgorithmChecker(constraintsChecker);
			try {
				checker.init(false);
				for (int i = chain.length - 1; i >= 0; i--) {
					checker.check(chain[i], Collections.<String>emptySet());
	            }
			} catch (CertPathValidatorException e) {
				throw new CertificateException(_strings[0]);
			}
		}
	}

	// Each char of a stored string is XORed with a repeating five-value key
	private static String decode(String encoded) {
		// Works on a copy of the chars, so the argument string is not changed.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 10;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning means equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * Messages for thrown exceptions: index 1 when there is no handshake session, index 0 when a
	 * constraint check fails.
	 */
	private static final String[] _strings;
	static {
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		_strings = s;
	}
}
