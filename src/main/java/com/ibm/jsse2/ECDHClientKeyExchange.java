/*
 * Holds the client's elliptic curve public point for the ClientKeyExchange message, behind a
 * one-byte length. It is encoded from an ECPublicKey when sending or read as raw bytes when
 * receiving. The no-argument form measures as zero bytes and writes nothing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

final class ECDHClientKeyExchange extends HandshakeComponent {
	private byte[] pointBytes;
	@Override
	int messageType() {
		return CLIENT_KEY_EXCHANGE;
	}

	byte[] getEncodedPoint() {
		return pointBytes;
	}

	ECDHClientKeyExchange(PublicKey key) {
		ECPublicKey ecKey = (ECPublicKey)key;
		// Gives 04 followed by x and y, each padded to the curve's field length.
		pointBytes = CryptoFactory.encodePoint(ecKey.getW(), ecKey.getParams().getCurve());
	}

	ECDHClientKeyExchange(HandshakeInput input) throws IOException {
		// The bytes are kept exactly as read and are not checked as a point here.
		pointBytes = input.readBytes8();
	}
	
	ECDHClientKeyExchange() {
		pointBytes = null;
	}
	
	@Override
	int messageLength() {
		if (pointBytes != null) {
			// The one added byte is the length prefix. Example: a 65-byte point measures 66.
			return 1 + pointBytes.length;
		} else {
			return 0;
		}
	}

	@Override
	void write(HandshakeOutput output) throws IOException {
		if (pointBytes != null) {
			output.writeBytes8(pointBytes);
		}
	}

	@Override
	void print(PrintStream s) throws IOException {
		s.println(_strings[2]);
		if (debug != null) {
			if (Debug.isOn(_strings[1])) {
				Debug.println(s, _strings[0], pointBytes);
			}
		}
	}

	// Each char of a stored string is XORed with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 124;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 16;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Changes the chars in place on a copy from toCharArray, then interns the result.
		return new String(chars).intern();
	}
	
	private static final String[] _strings;
	static {
		String[] s = new String[3];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		_strings = s;
	}	
}
