/*
 * Holds the state of one TLS session and links it to the session cache that stores it. The cache's
 * putSession sets the context, isValid asks that context whether the session has expired, and
 * invalidate removes the session from the context's tables and then drops the link. NULL_SESSION
 * is a shared sentinel that never counts as valid and ignores invalidate. The values map is
 * guarded by its own lock, and binding-listener callbacks run only after that lock is released.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A TLS session: its id, protocol, cipher suite, master secret and the
 * certificates of both sides.
 */
final class SessionImpl extends ExtendedSSLSession {
    /** The session of a connection before its first handshake. */
    static final SessionImpl NULL_SESSION = new SessionImpl();

    private final ProtocolVersion protocolVersion;
    private final ByteArrayWrapper sessionId;
    private final CipherSuites.CipherSuiteInfo suite;
    private byte[] masterSecret;
    private final String peerHost;
    private final int peerPort;
    /**
     * Expiry in the context counts from creationTime, while cache eviction picks the entry with
     * the smallest lastAccessedTime; lastAccessedTime changes only through setLastAccessedTime.
     */
    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    private X509Certificate[] peerCerts;
    private X509Certificate[] localCerts;
    private Principal peerPrincipal;
    private Principal localPrincipal;
    private ByteArrayWrapper authContext;
    /**
     * Starting as empty arrays lets the getters clone them safely even if setSignatureAlgorithms
     * is never called.
     */
    private String[] localSignatureAlgorithms = new String[0];
    private String[] peerSignatureAlgorithms = new String[0];
    /**
     * Null until putSession caches the session, and null again after invalidate, so a second
     * invalidate does not call removeSession again.
     */
    private SessionContextImpl context;
    private boolean invalidated;
    private final Map<String, Object> values = new HashMap<>();

    private SessionImpl() {
        // An empty id makes isRejoinable false, and a null host with port -1 keeps putSession from
        // indexing the sentinel by host.
        this(ProtocolVersion.NONE, CipherSuites.NULL_SUITE, new ByteArrayWrapper(new byte[0]), null, null, -1);
    }

    SessionImpl(ProtocolVersion protocolVersion, CipherSuites.CipherSuiteInfo suite, ByteArrayWrapper sessionId,
            byte[] masterSecret, String peerHost, int peerPort) {
        this.protocolVersion = protocolVersion;
        this.suite = suite;
        this.sessionId = sessionId;
        this.masterSecret = masterSecret;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    CipherSuites.CipherSuiteInfo getSuite() {
        return suite;
    }

    /**
     * Returns the stored array itself, so callers share it with this session.
     */
    byte[] getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    ByteArrayWrapper getSessionIdWrapper() {
        return sessionId;
    }

    /** The Finished verify data of the session's last handshake, the client's then the server's. */
    ByteArrayWrapper getAuthContext() {
        return authContext;
    }

    void setAuthContext(ByteArrayWrapper authContext) {
        this.authContext = authContext;
    }

    /** The principals of a key exchange that leaves no certificates, such as Kerberos. */
    void setPrincipals(Principal peerPrincipal, Principal localPrincipal) {
        this.peerPrincipal = peerPrincipal;
        this.localPrincipal = localPrincipal;
    }

    void setPeerCertificates(X509Certificate[] peerCerts) {
        this.peerCerts = peerCerts;
    }

    boolean hasPeerCertificates() {
        return peerCerts != null;
    }

    void setLocalCertificates(X509Certificate[] localCerts) {
        this.localCerts = localCerts;
    }

    void setSignatureAlgorithms(Collection<SignatureScheme> local, Collection<SignatureScheme> peer) {
        localSignatureAlgorithms = names(local);
        peerSignatureAlgorithms = names(peer);
    }

    /**
     * A null collection yields an empty array; otherwise the names follow the collection's
     * iteration order.
     */
    private static String[] names(Collection<SignatureScheme> schemes) {
        if (schemes == null) {
            return new String[0];
        }
        String[] names = new String[schemes.size()];
        int i = 0;
        for (SignatureScheme scheme : schemes) {
            names[i++] = scheme.getName();
        }
        return names;
    }

    void setSessionContext(SessionContextImpl context) {
        this.context = context;
    }

    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    /** Whether the session may still be resumed. */
    boolean isRejoinable() {
        // An empty id cannot be offered for resumption, so sessions without one, the sentinel
        // included, are never returned by SessionCache lookups.
        return !invalidated && sessionId.size() != 0 && isValid();
    }

    @Override
    public byte[] getId() {
        return sessionId.copyBytes();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public synchronized void invalidate() {
        // Every connection shares the sentinel before its first handshake, so invalidating it must
        // not affect the others.
        if (this == NULL_SESSION) {
            return;
        }
        invalidated = true;
        // removeSession drops the entry from both the id table and the host table; it runs before
        // context is cleared because it needs this session's host and port.
        if (context != null) {
            context.removeSession(sessionId);
            context = null;
        }
    }

    @Override
    public boolean isValid() {
        // A session with no context is not cached, so no timeout applies to it; only invalidation
        // and the sentinel check decide validity.
        return !invalidated && this != NULL_SESSION
                && (context == null || !context.isExpired(this));
    }

    @Override
    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("arguments can not be null");
        }
        Object old;
        // The map is updated under the lock, but listeners are notified outside it. Replacing
        // listener A with listener B under one name calls A.valueUnbound and then B.valueBound.
        synchronized (values) {
            old = values.put(name, value);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    @Override
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        Object old;
        synchronized (values) {
            // Removing a missing name returns null from the map, so no listener is notified.
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        synchronized (values) {
            return values.keySet().toArray(new String[0]);
        }
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The clone stops callers from changing the stored array, but the certificate objects
        // inside it are shared.
        return peerCerts.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCerts == null ? null : localCerts.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCerts == null && peerPrincipal == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // Certificates take precedence over a principal from setPrincipals; element 0 is taken as
        // the peer's own certificate, whose subject becomes the principal.
        return peerCerts == null ? peerPrincipal : peerCerts[0].getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        // Returns null when neither local certificates nor a local principal has been set.
        return localCerts == null ? localPrincipal : localCerts[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        return suite.name;
    }

    @Override
    public String getProtocol() {
        return protocolVersion.name;
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public int getPacketBufferSize() {
        // A network buffer must hold a record header plus the largest record body, while the
        // application buffer needs only the largest plaintext.
        return AppRecord.HEADER_SIZE + AppRecord.MAX_LENGTH;
    }

    @Override
    public int getApplicationBufferSize() {
        return AppRecord.MAX_PLAINTEXT;
    }

    @Override
    public String[] getLocalSupportedSignatureAlgorithms() {
        return localSignatureAlgorithms.clone();
    }

    @Override
    public String[] getPeerSupportedSignatureAlgorithms() {
        return peerSignatureAlgorithms.clone();
    }

    @Override
    public String toString() {
        // The id appears through the wrapper's own toString, so the output depends on how
        // ByteArrayWrapper formats it.
        return "[Session-" + sessionId + ", " + getCipherSuite() + "]";
    }
}
