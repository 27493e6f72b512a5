/*
 * Represents the TLS signature_algorithms hello extension as an ordered list of hash/signature
 * pairs, either copied from a caller's collection for sending or parsed from incoming handshake
 * bytes. Both constructors set dataLength, the byte size of the pair list, and encodedLength and
 * encode rely on it to write the extension type, the extension length, the list length and then
 * one byte pair per scheme. toString joins the scheme names for logging.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLProtocolException;

final class SignatureAlgorithmsExtension extends HelloExtension {

    private Collection<SignatureScheme>   signatureSchemes;
    private int                         dataLength;

    SignatureAlgorithmsExtension(Collection<SignatureScheme> signatureSchemes) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);

        this.signatureSchemes = new ArrayList<SignatureScheme>(signatureSchemes);
        // Each scheme takes sizeInRecord bytes, so dataLength is the byte count of the list, not
        // the number of schemes.
        this.dataLength = SignatureScheme.sizeInRecord()
                                                * this.signatureSchemes.size();
    }

    SignatureAlgorithmsExtension(HandshakeInput input, int dataLen) throws IOException {
        super(ExtensionType.SIGNATURE_ALGORITHMS);

        dataLength = input.getInt16();
        // dataLen covers the whole extension body, which is a 2-byte length prefix followed by the
        // list; for example 3 pairs give dataLength 6 and need dataLen 8. An empty list is
        // rejected.
        if ((dataLength == 0) || ((dataLength + 2) != dataLen)) {
            throw new SSLProtocolException(strings[1]
                                                                            + extensionType + 
strings[2]);
        }

        signatureSchemes = new ArrayList<SignatureScheme>();
        int remainingLength = dataLength;
        int index = 0;
        // Two bytes are consumed per pair; an odd dataLength such as 5 reads two pairs and leaves
        // remainingLength 1, which the check below rejects.
        while (remainingLength > 1) {
            int hash = input.getInt8();
            int sig = input.getInt8();
            // The pre-incremented index passes each pair's 1-based position to valueOf.
            SignatureScheme signatureScheme = SignatureScheme.valueOf(hash, sig,
                                                                                             ++index);
            signatureSchemes.add(signatureScheme);

            remainingLength -= 2;
        }

        if (remainingLength != 0) {
            throw new SSLProtocolException(strings[0]);
        }
    }

    Collection<SignatureScheme> getSignatureSchemes() {
        return signatureSchemes;
    }

    @Override
	int encodedLength() {
        // Six bytes precede the list: 2 for the type, 2 for the extension length and 2 for the
        // list length, so 3 pairs encode as 6 + 6 = 12 bytes.
        return dataLength + 6;
    }

    @Override
	void encode(HandshakeOutput output) throws IOException {
        output.putInt16(extensionType.id);
        output.putInt16(dataLength + 2); // the length of the extension data
        output.putInt16(dataLength); // the data length

        for (SignatureScheme sigScheme : signatureSchemes) {
            output.putInt8(sigScheme.getHashValue());
            output.putInt8(sigScheme.getSignatureValue());
        }
    }

    @Override
	public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The flag turns true after the first name, so strings[4] is placed only between names,
        // never before the first.
        boolean isFirst = false;
        for (SignatureScheme sigScheme : signatureSchemes) {
            if (isFirst) {
                buffer.append(strings[4]
                                                + sigScheme.getName());
            } else {
                buffer.append(sigScheme.getName());
                isFirst = true;
            }
        }

        return strings[5] + extensionType
                                        + strings[3] + buffer;
    }

    private static final String[] strings;
    static {
        // The message texts are built once, at class load, through decode and then looked up by
        // index in the exception and toString messages above.
        String[] encoded = { "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // Removes the XOR mask from a stored string
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int n = 0; n < cs.length; n++) {
            // Each character is XORed with one of five constants chosen by its position modulo 5,
            // and intern makes equal results share one String instance.
            switch (n % 5) {
                case 0: cs[n] ^= 15; break;
                case 1: cs[n] ^= 76; break;
                case 2: cs[n] ^= 40; break;
                case 3: cs[n] ^= 31; break;
                default: cs[n] ^= 51;
            }
        }
        return new String(cs).intern();
    }
}
