/*
 * Maps TLS alert description codes to names for messages, and turns a code into the exception that
 * reports it. Failed-negotiation codes give an SSLHandshakeException: handshake_failure through
 * access_denied except illegal_parameter, plus protocol_version and insufficient_security.
 * Malformed-exchange codes give an SSLProtocolException. The rest give a plain SSLException;
 * close_notify and internal_error are among them.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * The alert descriptions, and the exception that stands for each.
 */
final class Alerts {
    private Alerts() {
    }

    static String alertDescription(byte description) {
        switch (description) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 21: return "decryption_failed";
            case 22: return "record_overflow";
            case 30: return "decompression_failure";
            case 40: return "handshake_failure";
            case 41: return "no_certificate";
            case 42: return "bad_certificate";
            case 43: return "unsupported_certificate";
            case 44: return "certificate_revoked";
            case 45: return "certificate_expired";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 48: return "unknown_ca";
            case 49: return "access_denied";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 60: return "export_restriction";
            case 70: return "protocol_version";
            case 71: return "insufficient_security";
            case 80: return "internal_error";
            case 90: return "user_canceled";
            case 100: return "no_renegotiation";
            case 110: return "unsupported_extension";
            // Masks with 0xff so an unlisted code reads as unsigned; for example (byte) 200 prints
            // as 200 rather than -56.
            default: return "<UNKNOWN ALERT: " + (description & 0xff) + ">";
        }
    }

    static SSLException getSSLException(byte description, String reason) {
        return getSSLException(description, null, reason);
    }

    /**
     * An SSLHandshakeException for the alerts of a failed negotiation, an
     * SSLProtocolException for those of a malformed exchange, else an
     * SSLException; the cause is kept.
     */
    static SSLException getSSLException(byte description, Throwable cause, String reason) {
        // Without a reason, the message is the cause's toString, or the empty string when there is
        // no cause either.
        if (reason == null) {
            reason = cause != null ? cause.toString() : "";
        }
        SSLException e;
        switch (description) {
            case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 48: case 49:
            case 70: case 71:
                e = new SSLHandshakeException(reason);
                break;
            case 10: case 20: case 21: case 22: case 47: case 50: case 51: case 110:
                e = new SSLProtocolException(reason);
                break;
            default:
                e = new SSLException(reason);
                break;
        }
        // initCause may be called once, on an exception built without a cause, and that holds for
        // each exception made above.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
