/*
 * Moves TLS records between caller buffers and the connection. wrap first hands out queued
 * records, one per call, and only otherwise encrypts application data. unwrap takes exactly one
 * whole record per call, decrypts it with the current read keys and dispatches it by content type:
 * alerts, ChangeCipherSpec, handshake messages for the handshaker, or application bytes for the
 * caller. A handshaker exists only while a handshake runs; handshakeDone moves its session in and
 * drops it. fatal shuts both directions and keeps the first exception. Public methods that read or
 * change engine state synchronize on the engine.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * The SSLEngine: handshakes and application data through wrap and unwrap,
 * with the handshakers of the sockets. The records it makes wait in its
 * writer until wrap hands them out.
 */
final class ExtendedSSLEngine extends SSLEngine {
    // a record's header, explicit IV, largest MAC and largest padding
    private static final int RECORD_OVERHEAD = AppRecord.HEADER_SIZE + 16 + 48 + 16;

    private final SSLContextImpl context;
    /**
     * Shared with the output records. While it holds anything, getHandshakeStatus reports
     * NEED_WRAP ahead of every other state.
     */
    final EngineWriter writer = new EngineWriter();
    /**
     * Non-null only during a handshake; handshakeDone, fatal and a received fatal alert set it
     * back to null.
     */
    Handshaker handshaker;

    /**
     * Reused for every unwrap; the handshaker attaches its hash through setHandshakeHash.
     */
    private final AppRecord inputRecord = new AppRecord();
    /**
     * Content type 23 is TLS application data; this record is reused for every wrap of caller
     * data.
     */
    private final EngineOutputRecord appRecord;
    /**
     * All four start unprotected, so records before the first ChangeCipherSpec travel in the
     * clear. activateWriteCipher and the ChangeCipherSpec branch of process replace them.
     */
    private CipherState readState = CipherState.NULL_STATE;
    private CipherState writeState = CipherState.NULL_STATE;
    private SslCipher readCipher = SslCipher.NULL_CIPHER;
    private SslCipher writeCipher = SslCipher.NULL_CIPHER;
    private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
    private SessionImpl session = SessionImpl.NULL_SESSION;
    private SessionImpl handshakeSession;
    private ByteArrayWrapper authContext;
    /**
     * Captured on the thread that creates the engine and handed to the handshaker later.
     */
    private final AccessControlContext accessControlContext = AccessController.getContext();

    /**
     * False at construction, so a new engine acts as a client until setUseClientMode(false).
     */
    private boolean serverMode;
    private byte clientAuthMode = SslSocketImpl.CLIENT_AUTH_NONE;
    private boolean enableSessionCreation = true;
    private CipherSuiteList enabledCipherSuites = CipherSuiteList.getDefault();
    private ProtocolList protocolList;
    private String endpointIdAlgorithm;
    private AlgorithmConstraints algorithmConstraints;

    /**
     * Set when the first handshaker starts and never cleared. It blocks mode changes and decides
     * the flags and version passed to later handshakers.
     */
    private boolean handshakeBegun;
    /**
     * Set by handshakeDone and reported as FINISHED exactly once, by resultStatus, after the last
     * queued record has left.
     */
    private boolean finishedPending;
    /**
     * Set after a ChangeCipherSpec is accepted, passed to the next handshake record, then cleared.
     * A second ChangeCipherSpec while it is set is refused.
     */
    private boolean expectingFinished;
    /**
     * Reset when the write keys change and cleared after each application wrap; shouldSplitRecord
     * never splits the first record under new keys.
     */
    private boolean firstAppRecord = true;
    private boolean inboundDone;
    private boolean outboundDone;
    /**
     * Lets closeInbound tell an orderly close from one without the peer's close_notify.
     */
    private boolean closeNotifyReceived;
    /**
     * The first fatal exception. Later calls to fatal return it instead of sending another alert.
     */
    private SSLException pendingException;

    ExtendedSSLEngine(SSLContextImpl context) {
        this(context, null, -1);
    }

    ExtendedSSLEngine(SSLContextImpl context, String peerHost, int peerPort) {
        super(peerHost, peerPort);
        this.context = context;
        // serverMode is still false here, so the list is built for client use; setUseClientMode
        // may replace it.
        this.protocolList = new ProtocolList(context.protocols, serverMode);
        this.appRecord = new EngineOutputRecord((byte) 23, this);
    }

    // -- for the handshaker and the output records --------------------------

    AccessControlContext getAccessControlContext() {
        return accessControlContext;
    }

    void setHandshakeHash(HandshakeHash hash) {
        inputRecord.setHandshakeHash(hash);
    }

    synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        // Also stamps the version on outgoing application records; alerts copy protocolVersion
        // when built.
        appRecord.setRecordVersion(version);
    }

    /** The verify data of the last handshake, for the next one's renegotiation_info. */
    ByteArrayWrapper getAuthContext() {
        return authContext;
    }

    synchronized void setHandshakeSession(SessionImpl session) {
        handshakeSession = session;
    }

    /** Encrypts a finished record with the write keys and queues it for wrap. */
    void writeRecord(EngineOutputRecord record) throws IOException {
        // Uses whatever write keys are current, so a record queued before activateWriteCipher goes
        // out under the old keys.
        record.finishRecord(writeState, writeCipher);
    }

    void activateWriteCipher() throws SSLException {
        // A missing algorithm surfaces as SSLException, which unwrap's handler turns into an
        // unexpected_message alert.
        try {
            writeCipher = handshaker.newWriteCipher();
            writeState = handshaker.newWriteState();
        } catch (GeneralSecurityException e) {
            throw (SSLException) new SSLException("Algorithm missing: ").initCause(e);
        }
        firstAppRecord = true;
    }

    /** Whether application data goes out split 1/n-1: TLS 1.0 CBC after the first record. */
    boolean shouldSplitRecord(SslCipher cipher, ProtocolVersion version) {
        // Example: a TLS 1.0 cipher whose getExplicitIv is true splits its second and later
        // records only while RecordSettings.enableCbcProtection is on.
        return version.value <= ProtocolVersion.TLS10.value && cipher.getExplicitIv()
                && !firstAppRecord && RecordSettings.enableCbcProtection;
    }

    // -- handshake ----------------------------------------------------------

    private void startHandshaker() throws IOException {
        // The cipher suites and the session-creation flag must be set before activate. activate
        // gets the current version only when a handshake has already run.
        if (serverMode) {
            handshaker = new ServerHandshaker(this, context, protocolList, clientAuthMode,
                    protocolVersion, !handshakeBegun, handshakeBegun);
        } else {
            handshaker = new ClientHandshaker(this, context, protocolList, protocolVersion,
                    !handshakeBegun, handshakeBegun);
        }
        handshaker.setEnabledCipherSuites(enabledCipherSuites);
        handshaker.setEnableSessionCreation(enableSessionCreation);
        handshaker.activate(handshakeBegun ? protocolVersion : null);
        handshakeBegun = true;
        // Only a client kicks off the exchange; a server handshaker waits for the peer's first
        // handshake record.
        if (!serverMode) {
            handshaker.kickstart();
        }
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        // Once either direction is closed, no new handshake can start.
        if (outboundDone || inboundDone) {
            throw new SSLException("Engine is closed");
        }
        // While a handshake runs, a further call does nothing.
        if (handshaker == null) {
            try {
                startHandshaker();
            } catch (IOException e) {
                // 40 is the TLS handshake_failure alert.
                throw fatal((byte) 40, e);
            }
        }
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued output comes first, then a running handshake, then the wait for the peer's
        // close_notify after ours went out.
        if (writer.hasOutboundData()) {
            return HandshakeStatus.NEED_WRAP;
        }
        if (handshaker != null) {
            return HandshakeStatus.NEED_UNWRAP;
        }
        if (outboundDone && !inboundDone && handshakeBegun) {
            return HandshakeStatus.NEED_UNWRAP;
        }
        return HandshakeStatus.NOT_HANDSHAKING;
    }

    private HandshakeStatus resultStatus() {
        // Reports FINISHED only once no handshake record is left to send, so the caller never sees
        // it before the final flight has gone.
        if (finishedPending && !writer.hasOutboundData()) {
            finishedPending = false;
            return HandshakeStatus.FINISHED;
        }
        return getHandshakeStatus();
    }

    private void handshakeDone() {
        // Adopts the new session and keeps its auth context for the next renegotiation before
        // dropping the handshaker.
        session = handshaker.getSession();
        authContext = session.getAuthContext();
        handshakeSession = null;
        handshaker = null;
        finishedPending = true;
    }

    /** Sends the alert, keeps the exception and closes both directions. */
    private SSLException fatal(byte description, Exception cause) {
        // SSLExceptions pass through unchanged; other causes become an SSLException for the given
        // alert description.
        SSLException e = cause instanceof SSLException ? (SSLException) cause
                : Alerts.getSSLException(description, cause, null);
        if (pendingException == null) {
            pendingException = e;
            session.invalidate();
            if (handshakeSession != null) {
                handshakeSession.invalidate();
            }
            // Handshake exceptions always go out as handshake_failure (40), whatever description
            // the caller passed.
            sendAlert((byte) 2, cause instanceof SSLHandshakeException ? 40 : description);
        }
        // Runs on every call, so a second fatal still shuts the engine even though it sends no
        // alert.
        handshaker = null;
        inboundDone = true;
        outboundDone = true;
        return e;
    }

    /**
     * Only queues the alert; it leaves through a later wrap. A failure to queue is ignored.
     */
    private void sendAlert(byte level, byte description) {
        try {
            EngineOutputRecord alert = new EngineOutputRecord((byte) 21, this);
            alert.setRecordVersion(protocolVersion);
            alert.write(level);
            alert.write(description);
            writeRecord(alert);
        } catch (IOException e) {
            // the engine is failing already
        }
    }

    // -- wrap ---------------------------------------------------------------

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
            throws SSLException {
        // The first wrap on a fresh engine starts the handshake, so what the handshaker queues on
        // start is returned by this same call.
        if (!handshakeBegun && !outboundDone) {
            beginHandshake();
        }
        // Queued records win over caller data: one per call, with nothing consumed from the
        // sources.
        if (writer.hasOutboundData()) {
            int produced = writer.drainTo(dst);
            // The next queued record does not fit; it stays queued and dst is untouched.
            if (produced < 0) {
                return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
            }
            // CLOSED once the engine is closed and its last queued record, such as close_notify,
            // has left.
            Status status = outboundDone && !writer.hasOutboundData() ? Status.CLOSED : Status.OK;
            return new SSLEngineResult(status, resultStatus(), 0, produced);
        }
        if (outboundDone) {
            if (pendingException != null && !inboundDone) {
                throw pendingException;
            }
            return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
        }
        // While handshaking no application data is taken, and the status tells the caller to
        // unwrap.
        if (handshaker != null) {
            return new SSLEngineResult(Status.OK, getHandshakeStatus(), 0, 0);
        }
        EngineBuffers buffers = new EngineBuffers(srcs, offset, length, dst);
        if (buffers.appRemaining() == 0) {
            return new SSLEngineResult(Status.OK, getHandshakeStatus(), 0, 0);
        }
        // the data of at most one full record, in one or (split) two records
        if (dst.remaining() < Math.min(buffers.appRemaining(), AppRecord.MAX_PLAINTEXT) + 2 * RECORD_OVERHEAD) {
            // Example: 100 pending bytes need room for 100 plus two overheads of the header size
            // plus 80. Larger inputs are counted as one full record's plaintext.
            return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
        }
        int start = dst.position();
        try {
            // Any failure while encrypting is treated as an internal_error (80).
            appRecord.writeAppData(buffers, writeState, writeCipher);
        } catch (IOException e) {
            throw fatal((byte) 80, e);
        }
        firstAppRecord = false;
        return new SSLEngineResult(Status.OK, getHandshakeStatus(), buffers.consumed(), dst.position() - start);
    }

    // -- unwrap -------------------------------------------------------------

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
            throws SSLException {
        // After the inbound side closes, src is left untouched.
        if (inboundDone) {
            return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
        }
        if (!handshakeBegun) {
            beginHandshake();
        }
        // Example: bytes 0x01 0x00 at offsets 3 and 4 give 256 data bytes plus the header.
        if (src.remaining() < AppRecord.HEADER_SIZE) {
            return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
        }
        int pos = src.position();
        int recordLength = AppRecord.HEADER_SIZE + (((src.get(pos + 3) & 0xff) << 8) | (src.get(pos + 4) & 0xff));
        // Checked before waiting for the rest, so a record that could never fit fails at once
        // instead of returning BUFFER_UNDERFLOW forever.
        if (recordLength > session.getPacketBufferSize()) {
            throw fatal((byte) 22, new SSLProtocolException("Record of " + recordLength + " bytes is too large"));
        }
        // Only absolute gets have read src so far, so its position is unchanged when more data is
        // asked for.
        if (src.remaining() < recordLength) {
            return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
        }
        int room = 0;
        for (int i = offset; i < offset + length; i++) {
            room += dsts[i].remaining();
        }
        // the plaintext is no longer than the record's data, nor than a record's plaintext may be
        if (src.get(pos) == 23 && room < Math.min(recordLength - AppRecord.HEADER_SIZE, AppRecord.MAX_PLAINTEXT)) {
            // Only application data needs room. Example: a record with 300 data bytes needs 300
            // free bytes, even if fewer come out after decryption.
            return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
        }
        // src advances past the record only here, after every check has passed.
        byte[] record = new byte[recordLength];
        src.get(record);
        int produced = 0;
        try {
            if (handshakeBegun && handshaker != null && handshaker.state == -1) {
                inputRecord.enableFormatChecks();
            }
            inputRecord.read(new ByteArrayInputStream(record), null);
            try {
                inputRecord.decrypt(readState, readCipher);
            } catch (BadPaddingException e) {
                // A record that fails decryption is answered with bad_record_mac (20), or
                // handshake_failure (40) for a handshake record.
                throw fatal(inputRecord.contentType() == 22 ? (byte) 40 : (byte) 20, e);
            }
            produced = process(dsts, offset, length);
        } catch (SSLException e) {
            // A fatal call inside the try throws an SSLException that lands here. fatal then finds
            // pendingException set, returns it unchanged and sends no second alert.
            throw fatal((byte) 10, e);
        } catch (IOException | RuntimeException e) {
            throw fatal((byte) 80, e);
        }
        Status status = inboundDone ? Status.CLOSED : Status.OK;
        // On success the whole record counts as consumed, even when it yields no application
        // bytes.
        return new SSLEngineResult(status, resultStatus(), recordLength, produced);
    }

    /** Handles the record just decrypted; returns the application bytes it gave. */
    private int process(ByteBuffer[] dsts, int offset, int length) throws IOException {
        switch (inputRecord.contentType()) {
            case 21:
                processAlert();
                return 0;
            case 20:
                // Accepted only mid-handshake once session keys exist, not twice before Finished,
                // and only as exactly one byte of value 1.
                if (handshaker == null || !handshaker.sessionKeysCalculated() || expectingFinished
                        || inputRecord.available() != 1 || inputRecord.read() != 1) {
                    throw new SSLProtocolException("Unexpected ChangeCipherSpec");
                }
                try {
                    // From the next record on, input is decrypted with the new keys.
                    readCipher = handshaker.newReadCipher();
                    readState = handshaker.newReadState();
                } catch (GeneralSecurityException e) {
                    throw (SSLException) new SSLException("Algorithm missing: ").initCause(e);
                }
                expectingFinished = true;
                return 0;
            case 22:
                if (handshaker == null) {
                    // A handshake record with no handshake running makes the peer start one.
                    startHandshaker();
                }
                // Tells the handshaker whether a ChangeCipherSpec came just before this record.
                handshaker.processRecord(inputRecord, expectingFinished);
                expectingFinished = false;
                if (handshaker.isDone()) {
                    handshakeDone();
                }
                return 0;
            case 23:
                // Application data is refused while a first handshake runs and no session exists
                // yet; during a renegotiation it is accepted.
                if (handshaker != null && session == SessionImpl.NULL_SESSION) {
                    throw new SSLProtocolException("Application data before the handshake is done");
                }
                int produced = 0;
                for (int i = offset; i < offset + length && inputRecord.available() > 0; i++) {
                    int n = Math.min(dsts[i].remaining(), inputRecord.available());
                    byte[] data = new byte[n];
                    inputRecord.read(data, 0, n);
                    dsts[i].put(data);
                    produced += n;
                }
                return produced;
            default:
                // Records of other content types are dropped without error.
                return 0;
        }
    }

    private void processAlert() throws SSLException {
        // read gives -1 past the end, so a missing description also covers a missing level.
        int level = inputRecord.read();
        int description = inputRecord.read();
        if (description == -1) {
            throw new SSLProtocolException("Short alert message");
        }
        // A warning-level close_notify closes the inbound side and queues our own close_notify in
        // reply.
        if (level == 1 && description == 0) {
            closeNotifyReceived = true;
            inboundDone = true;
            if (!outboundDone) {
                closeOutbound();
            }
        } else if (level == 1) {
            // Other warnings matter only to a running handshake and are otherwise ignored.
            if (handshaker != null) {
                handshaker.handshakeAlert((byte) description);
            }
        } else {
            // Sends nothing back. Setting pendingException makes unwrap's fatal call return this
            // exception unchanged.
            SSLException e = Alerts.getSSLException((byte) description,
                    "Received fatal alert: " + Alerts.alertDescription((byte) description));
            pendingException = e;
            inboundDone = true;
            outboundDone = true;
            handshaker = null;
            session.invalidate();
            throw e;
        }
    }

    // -- closing ------------------------------------------------------------

    @Override
    public synchronized void closeOutbound() {
        // Safe to call again. close_notify is queued only if a handshake began, and it needs a
        // wrap to leave.
        if (outboundDone) {
            return;
        }
        if (handshakeBegun) {
            sendAlert((byte) 1, (byte) 0);
        }
        outboundDone = true;
    }

    @Override
    public synchronized boolean isOutboundDone() {
        // Stays false until the queued close_notify has been handed out by wrap.
        return outboundDone && !writer.hasOutboundData();
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if (inboundDone) {
            return;
        }
        inboundDone = true;
        // Closing inbound also closes outbound, queuing close_notify if none went out yet.
        closeOutbound();
        // Throws when a handshake began and the peer never sent close_notify, unless the engine
        // already failed.
        if (handshakeBegun && !closeNotifyReceived && pendingException == null) {
            throw new SSLException("Inbound closed before receiving peer's close_notify: possible truncation attack?");
        }
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public Runnable getDelegatedTask() {
        // Never hands out tasks; all handshake work runs inside wrap and unwrap.
        return null;
    }

    // -- settings -----------------------------------------------------------

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // Takes effect when the next handshaker starts; a running one keeps the suites it was
        // given.
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getDefault().getNames();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return protocolList.getNames();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        // Built for the current mode, so call setUseClientMode first.
        protocolList = new ProtocolList(protocols, serverMode);
    }

    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    @Override
    public synchronized SSLSession getHandshakeSession() {
        return handshakeSession;
    }

    @Override
    public synchronized void setUseClientMode(boolean mode) {
        if (handshakeBegun) {
            throw new IllegalArgumentException("Cannot change mode after the handshake has begun");
        }
        // Swaps in the other mode's default list only when the mode really changes and the list is
        // still the default. Example: a client (serverMode false) given mode false becomes a
        // server.
        if (serverMode == mode && ProtocolList.matchesDefault(protocolList)) {
            protocolList = ProtocolList.select(!mode);
        }
        serverMode = !mode;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        // Need and want share one field, so setting one clears the other; setNeedClientAuth(false)
        // also drops want.
        clientAuthMode = need ? SslSocketImpl.CLIENT_AUTH_REQUIRED : SslSocketImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SslSocketImpl.CLIENT_AUTH_REQUIRED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        clientAuthMode = want ? SslSocketImpl.CLIENT_AUTH_WANTED : SslSocketImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SslSocketImpl.CLIENT_AUTH_WANTED;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public synchronized SSLParameters getSSLParameters() {
        // Adds the stored endpoint algorithm and constraints, which ConstraintsChecker reads back
        // from these parameters.
        SSLParameters params = super.getSSLParameters();
        params.setEndpointIdentificationAlgorithm(endpointIdAlgorithm);
        params.setAlgorithmConstraints(algorithmConstraints);
        return params;
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        endpointIdAlgorithm = params.getEndpointIdentificationAlgorithm();
        algorithmConstraints = params.getAlgorithmConstraints();
    }
}
