/*
 * An SSL/TLS socket runs a record-layer state machine, either over its own TCP connection or over
 * an already connected socket that it wraps. Outgoing records pass through sendRecordInternal,
 * which can first drive the initial handshake and then MACs and encrypts each record under
 * writeLock. Incoming records are read under readLock by receiveRecord, which handles alerts,
 * ChangeCipherSpec, handshake and application-data records in turn. The int state moves from
 * unconnected to handshake requested to connected, may switch between connected and renegotiating,
 * and ends in alert failed, close requested, closed or closed final; it decides which calls are
 * legal. A Handshaker is created by initHandshaker, activated by continueHandshake or by the first
 * handshake record, and dropped when done, at which point its session becomes currentSession and
 * listeners are notified on a separate thread.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * Code throughout branches on baseSocket == this: when true the inherited socket methods carry the
 * TCP traffic, otherwise connecting is refused and streams, timeouts and closing go to baseSocket,
 * with autoClose deciding whether closing this socket also closes that one.
 */
public final class SslSocketImpl extends BaseSocket
{
    /**
     * The state values are ordered, and several checks compare them with < or >=. For example,
     * state < STATE_ALERT_FAILED still allows renegotiation triggers, state >=
     * STATE_CLOSE_REQUESTED stops sendAlert, and state < STATE_CLOSED keeps a self-initiated close
     * waiting. Renumbering or reordering them would change those checks.
     */
    private static final int STATE_UNCONNECTED = 0;
    private static final int STATE_HANDSHAKE_REQUESTED = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_RENEGOTIATING = 3;
    private static final int STATE_ALERT_FAILED = 4;
    private static final int STATE_CLOSE_REQUESTED = 5;
    private static final int STATE_CLOSED = 6;
    private static final int STATE_CLOSED_FINAL = 7;
    /**
     * Modes for requesting a client certificate. setNeedClientAuth and setWantClientAuth each
     * overwrite clientAuthMode, so need and want are never both set.
     */
    static final byte CLIENT_AUTH_NONE = 0;
    static final byte CLIENT_AUTH_WANTED = 1;
    static final byte CLIENT_AUTH_REQUIRED = 2;
    /**
     * Current protocol state, read and written through the synchronized getState and setState or
     * inside synchronized methods and blocks.
     */
    private int state;
    /**
     * Set when a ChangeCipherSpec is accepted and cleared when the handshake finishes or is
     * invalidated. A second ChangeCipherSpec in the same handshake is rejected because of it.
     */
    private boolean changeCipherReceived;
    /**
     * True only between an accepted ChangeCipherSpec and the next handshake record. It is passed
     * to the handshaker with that record, and application data arriving in this window is a
     * protocol error.
     */
    private boolean expectingFinished;
    /**
     * First fatal exception for this socket. Once it is set, fatalAlert sends no further alert and
     * rethrows it, and checkReadable wraps it for later readers.
     */
    private SSLException pendingException;
    private byte clientAuthMode;
    private boolean serverMode;
    private boolean enableSessionCreation;
    private String host;
    private boolean autoClose;
    private AccessControlContext accessControlContext;
    private String peerHost;
    private CipherSuiteList enabledCipherSuites;
    private String endpointIdAlgorithm;
    private AlgorithmConstraints algorithmConstraints;
    /**
     * handshakeLock lets only one thread run beginHandshake at a time. writeLock serializes record
     * writes and the write cipher, and it is a ReentrantLock so close_notify can use a timed or
     * non-blocking tryLock. readLock serializes record reads and the read cipher.
     */
    private final Object handshakeLock = new Object();
    final ReentrantLock writeLock = new ReentrantLock();
    private final Object readLock = new Object();
    /**
     * Scratch record used by beginHandshake and drainRecords. Each of them nulls it after a normal
     * finish.
     */
    private AppRecord applicationRecord;
    /**
     * Read and write cipher state and cipher start as the NULL objects, are replaced by
     * activateReadCipher and activateWriteCipher, and are released or disposed on close or fatal
     * error.
     */
    private CipherState readState;
    private CipherState writeState;
    private SslCipher readCipher;
    private SslCipher writeCipher;
    private SSLContextImpl context;
    Handshaker handshaker;
    private SessionImpl currentSession;
    /**
     * Session being negotiated, set through setSession and cleared when a handshake completes. It
     * is volatile so getHandshakeSession readers see the latest value.
     */
    private volatile SessionImpl handshakeSession;
    /**
     * authContext, flagPending, the two randoms and sessionSecret hold per-connection material.
     * The close and fatal-error paths reset all of them to null or false.
     */
    private ByteArrayWrapper authContext;
    private boolean flagPending;
    private byte[] clientRandom;
    private byte[] serverRandom;
    private byte[] sessionSecret;
    /**
     * Registered handshake listeners, each mapped to the access control context of the thread that
     * added it. The map is null whenever no listener is registered.
     */
    private HashMap<HandshakeCompletedListener, AccessControlContext> handshakeListeners;
    private InputStream rawInput;
    private OutputStream rawOutput;
    private ApplicationInputStream appInput;
    private AppOutputStream appOutput;
    private ProtocolList protocolList;
    private ProtocolVersion protocolVersion;
    private static final Debug debug;
    /**
     * True after a new write cipher is activated, and false once the first application-data record
     * has been written under it. canSendApplicationData reads this flag.
     */
    private boolean readyForAppData;
    /**
     * Created lazily, with a 40-byte start, the first time a record is held back while TCP_NODELAY
     * is off.
     */
    private ByteArrayOutputStream bufferedOutput;
    /**
     * Table of 72 message strings built in the static initializer. Exception texts and debug
     * output refer to it by index.
     */
    private static final String[] messages;
    
    /**
     * Client socket to host:port. The field defaults are set before initialize, and connect then
     * opens TCP and, through setupStreams, moves the state to handshake requested.
     */
    SslSocketImpl(final SSLContextImpl sslContext, final String host, final int port) throws IOException, UnknownHostException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        this.host = host;
        this.peerHost = host;
        this.initialize(sslContext, false);
        // A null host falls back to InetAddress.getByName(null), the loopback address, while host
        // and peerHost stay null.
        this.connect((host != null) ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port), 0);
    }
    
    SslSocketImpl(final SSLContextImpl sslContext, final InetAddress inetAddress, final int port) throws IOException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        this.initialize(sslContext, false);
        this.connect(new InetSocketAddress(inetAddress, port), 0);
    }
    
    /**
     * Same as the host constructor, but binds the local address and port before connecting.
     */
    SslSocketImpl(final SSLContextImpl sslContext, final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException, UnknownHostException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        this.host = host;
        this.peerHost = host;
        this.initialize(sslContext, false);
        this.bind(new InetSocketAddress(localAddress, localPort));
        this.connect((host != null) ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port), 0);
    }
    
    SslSocketImpl(final SSLContextImpl sslContext, final InetAddress inetAddress, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        this.initialize(sslContext, false);
        this.bind(new InetSocketAddress(localAddress, localPort));
        this.connect(new InetSocketAddress(inetAddress, port), 0);
    }
    
    /**
     * Takes all handshake settings from the caller and neither connects nor sets up streams.
     * enabledCipherSuites and protocolList are assigned after initialize because initialize writes
     * its own defaults into both.
     */
    SslSocketImpl(final SSLContextImpl sslContext, final boolean serverMode, final CipherSuiteList enabledCipherSuites, final byte clientAuthMode, final boolean enableSessionCreation, final ProtocolList protocolList, final String endpointIdAlgorithm, final AlgorithmConstraints algorithmConstraints) throws IOException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        this.endpointIdAlgorithm = null;
        this.algorithmConstraints = null;
        this.clientAuthMode = clientAuthMode;
        this.enableSessionCreation = enableSessionCreation;
        this.endpointIdAlgorithm = endpointIdAlgorithm;
        this.algorithmConstraints = algorithmConstraints;
        this.initialize(sslContext, serverMode);
        this.enabledCipherSuites = enabledCipherSuites;
        this.protocolList = protocolList;
    }
    
    /**
     * Unconnected socket. No streams or handshaker exist until connect runs setupStreams.
     */
    SslSocketImpl(final SSLContextImpl sslContext) {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        this.initialize(sslContext, false);
    }
    
    /**
     * Layers TLS over an existing socket, which must already be connected or a SocketException is
     * thrown. setupStreams takes that socket's raw streams and creates the handshaker at once.
     * autoClose is assigned after initialize, which does not touch it.
     */
    SslSocketImpl(final SSLContextImpl sslContext, final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        super(socket);
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.readyForAppData = true;
        this.bufferedOutput = null;
        if (!socket.isConnected()) {
            throw new SocketException(SslSocketImpl.messages[11]);
        }
        this.host = host;
        this.peerHost = host;
        this.initialize(sslContext, false);
        this.autoClose = autoClose;
        this.setupStreams();
    }
    
    /**
     * Resets the socket to an unconnected state with NULL ciphers and the null session, and
     * captures the creating thread's access control context. serverMode is stored before
     * ProtocolList is built because the default list depends on the mode.
     */
    private void initialize(final SSLContextImpl sslContext, final boolean serverMode) {
        this.context = sslContext;
        this.currentSession = SessionImpl.NULL_SESSION;
        this.handshakeSession = null;
        this.serverMode = serverMode;
        this.state = STATE_UNCONNECTED;
        this.changeCipherReceived = false;
        this.readCipher = SslCipher.NULL_CIPHER;
        this.readState = CipherState.NULL_STATE;
        this.writeCipher = SslCipher.NULL_CIPHER;
        this.writeState = CipherState.NULL_STATE;
        this.enabledCipherSuites = CipherSuiteList.getDefault();
        this.protocolList = new ProtocolList(this.context.protocols, this.serverMode);
        this.applicationRecord = null;
        this.accessControlContext = AccessController.getContext();
        this.appInput = new ApplicationInputStream(this);
        this.appOutput = new AppOutputStream(this);
    }
    
    /**
     * Allowed only when this object owns the connection and only for an InetSocketAddress. After
     * the TCP connect, setupStreams picks up the raw streams and moves the state to handshake
     * requested.
     */
    @Override
    public void connect(final SocketAddress socketAddress, final int timeout) throws IOException {
        if (this.baseSocket != this) {
            throw new SocketException(SslSocketImpl.messages[30]);
        }
        if (!(socketAddress instanceof InetSocketAddress)) {
            throw new SocketException(SslSocketImpl.messages[29]);
        }
        super.connect(socketAddress, timeout);
        this.setupStreams();
    }
    
    /**
     * Raw streams come from the inherited socket or from baseSocket. initHandshaker then advances
     * the state, so it must run after the streams exist.
     */
    void setupStreams() throws IOException {
        if (this.baseSocket == this) {
            this.rawInput = super.getInputStream();
            this.rawOutput = super.getOutputStream();
        }
        else {
            this.rawInput = this.baseSocket.getInputStream();
            this.rawOutput = this.baseSocket.getOutputStream();
        }
        this.initHandshaker();
    }
    
    private synchronized int getState() {
        return this.state;
    }
    
    private synchronized void setState(final int state) {
        this.state = state;
    }
    
    AccessControlContext getAccessControlContext() {
        return this.accessControlContext;
    }
    
    void sendRecord(final OutputRecord outputRecord) throws IOException {
        this.sendRecordInternal(outputRecord, false);
    }
    
    /**
     * For application data (content type 23), the loop first brings the state to one where data
     * may flow. A pending initial handshake is run and the state is checked again. Alert-failed
     * throws through fatalError, since fatalAlert always throws. Closing states rethrow
     * pendingException or report the socket closed. Records of any other type skip the loop.
     */
    void sendRecordInternal(final OutputRecord outputRecord, final boolean holdRecord) throws IOException {
        while (outputRecord.getContentType() == 23) {
            switch (this.getState()) {
                case STATE_HANDSHAKE_REQUESTED: {
                    this.beginHandshake();
                    continue;
                }
                case STATE_CONNECTED:
                case STATE_RENEGOTIATING: {
                    break;
                }
                case STATE_ALERT_FAILED: {
                    this.fatalError((byte)0, SslSocketImpl.messages[70]);
                    continue;
                }
                case STATE_CLOSE_REQUESTED:
                case STATE_CLOSED:
                case STATE_CLOSED_FINAL: {
                    if (this.pendingException != null) {
                        throw this.pendingException;
                    }
                    throw new SocketException(SslSocketImpl.messages[68]);
                }
                default: {
                    throw new SSLProtocolException(SslSocketImpl.messages[67]);
                }
            }
            // Reached only from the connected and renegotiating cases, which leave the switch with
            // break.
            break;
        }
        // Empty records are never written.
        if (outputRecord.isEmptyRecord()) {
            return;
        }
        // Every record except a close_notify alert waits for writeLock without limit.
        if (!outputRecord.isAlert((byte)0)) {
            this.writeLock.lock();
            try {
                this.writeRecordNow(outputRecord, holdRecord);
                return;
            }
            finally {
                this.writeLock.unlock();
            }
        }
        // close_notify: do not block forever on the write lock
        if (this.getSoLinger() >= 0) {
            // The interrupt flag is cleared so the timed tryLock is not cut short at once, and it
            // is restored afterwards. Example: with SO_LINGER set to 5, a close_notify waits at
            // most 5 seconds for a writer holding the lock.
            boolean interrupted = Thread.interrupted();
            try {
                if (this.writeLock.tryLock(this.getSoLinger(), TimeUnit.SECONDS)) {
                    try {
                        this.writeRecordNow(outputRecord, holdRecord);
                    }
                    finally {
                        this.writeLock.unlock();
                    }
                }
                else {
                    // No lock within the linger time. A wrapped socket that stays open (autoClose
                    // false) is failed without sending an alert (description -1). Otherwise the
                    // failure is only logged.
                    final SSLException ex = new SSLException(SslSocketImpl.messages[69]);
                    if (this.baseSocket != this && !this.autoClose) {
                        this.fatalErrorWithCause((byte)(-1), ex);
                    }
                    else if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                        System.out.println(currentThreadName() + SslSocketImpl.messages[65] + ex);
                    }
                    // For TLS 1.0 and older, a close_notify that could not be sent also
                    // invalidates the session, so it cannot be resumed.
                    if (this.protocolVersion.value <= ProtocolVersion.TLS10.value) {
                        this.currentSession.invalidate();
                    }
                }
            }
            catch (InterruptedException ex) {
                interrupted = true;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // With linger off, close_notify is written only if writeLock is free right now. If it is
        // not, the same failure handling as the timed case follows.
        if (this.writeLock.tryLock()) {
            try {
                this.writeRecordNow(outputRecord, holdRecord);
            }
            finally {
                this.writeLock.unlock();
            }
            return;
        }
        final SSLException ex = new SSLException(SslSocketImpl.messages[66]);
        if (this.baseSocket != this && !this.autoClose) {
            this.fatalErrorWithCause((byte)(-1), ex);
        }
        else if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[65] + ex);
        }
        if (this.protocolVersion.value <= ProtocolVersion.TLS10.value) {
            this.currentSession.invalidate();
        }
    }
    
    /**
     * The MAC is added before the body is encrypted. A held record is buffered in bufferedOutput
     * to be sent with a later one, unless TCP_NODELAY is on, in which case it is flushed at once.
     */
    private void writeRecordNow(final OutputRecord outputRecord, boolean holdRecord) throws IOException {
        outputRecord.addMac(this.writeState);
        outputRecord.encryptBody(this.writeCipher);
        if (holdRecord) {
            if (this.getTcpNoDelay()) {
                holdRecord = false;
            }
            else if (this.bufferedOutput == null) {
                this.bufferedOutput = new ByteArrayOutputStream(40);
            }
        }
        outputRecord.flushTo(this.rawOutput, holdRecord, this.bufferedOutput);
        // After each write, the sequence state is checked for overflow or a renegotiation point,
        // but only while the socket is not failing or closing.
        if (this.state < STATE_ALERT_FAILED) {
            this.checkHandshakeTrigger(this.writeState, outputRecord.getContentType());
        }
        // The first application-data record sent under a freshly activated write cipher clears
        // readyForAppData.
        if (this.readyForAppData && outputRecord.getContentType() == 23) {
            this.readyForAppData = false;
        }
    }
    
    /**
     * True only when all of these hold: the version is TLS 1.0 or older, the write cipher reports
     * an explicit IV, at least one application record has been sent since the last write-cipher
     * activation, and RecordSettings.enableCbcProtection is on. writeLock keeps writeCipher and
     * readyForAppData from changing during the check.
     */
    boolean canSendApplicationData() {
        this.writeLock.lock();
        try {
            return this.protocolVersion.value <= ProtocolVersion.TLS10.value && this.writeCipher.getExplicitIv() && !this.readyForAppData && RecordSettings.enableCbcProtection;
        }
        finally {
            this.writeLock.unlock();
        }
    }
    
    /**
     * Completes a pending initial handshake before reading, so the caller only ever receives
     * post-handshake data.
     */
    void receiveAppRecord(final AppRecord appRecord) throws IOException {
        if (this.getState() == STATE_HANDSHAKE_REQUESTED) {
            this.beginHandshake();
        }
        this.receiveRecord(appRecord, true);
    }
    
    /**
     * Reads records until one can be handed back. With expectAppData true that is a valid
     * application-data record. With it false, receiveRecord returns as soon as a handshake record
     * leaves the state connected. If the state becomes closed or failed instead, the loop ends and
     * appRecord is closed.
     */
    private void receiveRecord(final AppRecord appRecord, final boolean expectAppData) throws IOException {
        synchronized (this.readLock) {
            int state;
            while ((state = this.getState()) != STATE_CLOSED && state != STATE_ALERT_FAILED && state != STATE_CLOSED_FINAL) {
                try {
                    // Marked invalid first, so a record that is consumed internally is never
                    // mistaken for application data by the caller.
                    appRecord.setAppDataValid(false);
                    appRecord.read(this.rawInput, this.rawOutput);
                }
                catch (SSLProtocolException ex) {
                    try {
                        this.fatalErrorWithCause((byte)10, ex);
                    }
                    catch (IOException ignored) {}
                    throw ex;
                }
                catch (EOFException cause) {
                    // End of stream is an error during the initial handshake or when
                    // requireCloseNotify is set. Otherwise it is treated as the peer closing, and
                    // closeNotify(false) leaves the state closed, so the next loop test exits.
                    final boolean handshaking = this.getState() <= STATE_HANDSHAKE_REQUESTED;
                    final boolean fatal = this.requireCloseNotify || handshaking;
                    if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                        System.out.println(currentThreadName() + SslSocketImpl.messages[52] + (fatal ? SslSocketImpl.messages[46] : SslSocketImpl.messages[50]));
                    }
                    if (fatal) {
                        final SSLException ex = handshaking ? new SSLHandshakeException(SslSocketImpl.messages[49]) : new SSLProtocolException(SslSocketImpl.messages[43]);
                        ex.initCause(cause);
                        throw ex;
                    }
                    this.closeNotify(false);
                    continue;
                }
                try {
                    // A failed MAC or padding check raises handshake_failure (40) on handshake
                    // records and bad_record_mac (20) on others. fatalAlert always throws, so
                    // processing stops here.
                    appRecord.decrypt(this.readState, this.readCipher);
                }
                catch (BadPaddingException ex) {
                    this.fatalAlert((appRecord.contentType() == 22) ? (byte)40 : (byte)20, ex.getMessage(), ex);
                }
                // Records are handled under the object monitor so state and handshaker changes
                // cannot interleave with other synchronized methods.
                synchronized (this) {
                    // "continue" reads the next record, "break" hands the current one back
                    switch (appRecord.contentType()) {
                        // Unknown content types are logged and skipped.
                        default: {
                            if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                                System.out.println(currentThreadName() + SslSocketImpl.messages[42] + appRecord.contentType());
                            }
                            continue;
                        }
                        // Alert record. processAlert may close the connection or throw.
                        case 21: {
                            this.processAlert(appRecord);
                            continue;
                        }
                        // A ChangeCipherSpec is accepted only during a handshake, after session
                        // keys exist, and once per handshake. Its body must be exactly the single
                        // byte 1. The read side then switches to the new cipher, and the next
                        // handshake record must be Finished.
                        case 20: {
                            if ((this.state != STATE_HANDSHAKE_REQUESTED && this.state != STATE_RENEGOTIATING) || !this.handshaker.sessionKeysCalculated() || this.changeCipherReceived) {
                                this.fatalError((byte)10, SslSocketImpl.messages[48] + this.state + SslSocketImpl.messages[53] + this.handshaker.state);
                            }
                            else if (appRecord.available() != 1 || appRecord.read() != 1) {
                                this.fatalError((byte)10, SslSocketImpl.messages[47]);
                            }
                            this.changeCipherReceived = true;
                            this.activateReadCipher();
                            this.expectingFinished = true;
                            continue;
                        }
                        // Handshake record. If the state is connected, initHandshaker starts a
                        // renegotiation begun by the peer. A renegotiation activates with the
                        // current version, and an initial handshake activates with null.
                        case 22: {
                            this.initHandshaker();
                            if (!this.handshaker.isActivated()) {
                                if (this.state == STATE_RENEGOTIATING) {
                                    this.handshaker.activate(this.protocolVersion);
                                }
                                else {
                                    this.handshaker.activate(null);
                                }
                            }
                            this.handshaker.processRecord(appRecord, this.expectingFinished);
                            this.expectingFinished = false;
                            // An invalidated handshake is dropped without a new session, and a
                            // renegotiation falls back to connected with the old keys.
                            if (this.handshaker.invalidated) {
                                this.handshaker = null;
                                this.changeCipherReceived = false;
                                if (this.state == STATE_RENEGOTIATING) {
                                    this.state = STATE_CONNECTED;
                                }
                            }
                            else if (this.handshaker.isDone()) {
                                this.currentSession = this.handshaker.getSession();
                                this.authContext = this.currentSession.getAuthContext();
                                this.handshakeSession = null;
                                this.handshaker = null;
                                this.state = STATE_CONNECTED;
                                this.changeCipherReceived = false;
                                if (this.handshakeListeners != null) {
                                    new ListenerNotifier(new HashMap<HandshakeCompletedListener, AccessControlContext>(this.handshakeListeners).entrySet(), new HandshakeCompletedEvent(this, this.currentSession)).start();
                                }
                            }
                            // A caller asking only for the handshake (expectAppData false) gets
                            // control back as soon as the state is connected.
                            if (!expectAppData && this.state == STATE_CONNECTED) {
                                break;
                            }
                            continue;
                        }
                        // Application data is accepted only when connected, renegotiating or close
                        // requested, never between ChangeCipherSpec and Finished, and never when
                        // the caller asked only for the handshake.
                        case 23: {
                            if (this.state != STATE_CONNECTED && this.state != STATE_RENEGOTIATING && this.state != STATE_CLOSE_REQUESTED) {
                                throw new SSLProtocolException(SslSocketImpl.messages[44] + this.state);
                            }
                            if (this.expectingFinished) {
                                throw new SSLProtocolException(SslSocketImpl.messages[51]);
                            }
                            if (!expectAppData) {
                                throw new SSLException(SslSocketImpl.messages[45]);
                            }
                            appRecord.setAppDataValid(true);
                            break;
                        }
                    }
                    // Incoming records can also overflow the sequence state or trigger
                    // renegotiation, just as writes do.
                    if (this.state < STATE_ALERT_FAILED) {
                        this.checkHandshakeTrigger(this.readState, appRecord.contentType());
                    }
                }
                // Reached only through a break, that is, with a record the caller should see.
                return;
            }
            // The socket closed or failed while reading, so the record is closed for the caller.
            appRecord.close();
        }
    }
    
    /**
     * Does nothing before encryption starts (NULL_STATE) or once failing or closing. An
     * overflowing sequence state is a fatal handshake_failure. A renegotiation point starts a new
     * handshake, but not while a handshake record is being handled.
     */
    private void checkHandshakeTrigger(final CipherState cipherState, final byte contentType) throws IOException {
        if (this.state >= STATE_ALERT_FAILED || cipherState == CipherState.NULL_STATE) {
            return;
        }
        if (cipherState.isOverflowing()) {
            if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                System.out.println(currentThreadName() + SslSocketImpl.messages[22] + SslSocketImpl.messages[19]);
            }
            this.fatalError((byte)40, SslSocketImpl.messages[18]);
        }
        if (contentType != 22 && cipherState.needsRenegotiation()) {
            if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                System.out.println(currentThreadName() + SslSocketImpl.messages[20] + SslSocketImpl.messages[21]);
            }
            this.startHandshake();
            return;
        }
    }
    
    ApplicationInputStream getAppInput() {
        return this.appInput;
    }
    
    AppOutputStream getAppOutput() {
        return this.appOutput;
    }
    
    /**
     * Unconnected becomes handshake requested, and connected becomes renegotiating. Calls made
     * while a handshake is already pending return without change, and closed or failed states
     * throw IllegalStateException. The new handshaker gets the current version, whether the
     * handshake is initial or a renegotiation, and the current cipher suite and session creation
     * settings.
     */
    private void initHandshaker() {
        switch (this.state) {
            case STATE_UNCONNECTED: {
                this.state = STATE_HANDSHAKE_REQUESTED;
                break;
            }
            case STATE_CONNECTED: {
                this.state = STATE_RENEGOTIATING;
                break;
            }
            case STATE_HANDSHAKE_REQUESTED:
            case STATE_RENEGOTIATING: {
                return;
            }
            default: {
                throw new IllegalStateException(SslSocketImpl.messages[15]);
            }
        }
        boolean renegotiating = false;
        if (this.state == STATE_RENEGOTIATING) {
            renegotiating = true;
            if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                System.out.println(currentThreadName() + SslSocketImpl.messages[14]);
            }
        }
        if (this.serverMode) {
            this.handshaker = new ServerHandshaker(this, this.context, this.protocolList, this.clientAuthMode, this.protocolVersion, this.state == STATE_HANDSHAKE_REQUESTED, renegotiating);
        }
        else {
            this.handshaker = new ClientHandshaker(this, this.context, this.protocolList, this.protocolVersion, this.state == STATE_HANDSHAKE_REQUESTED, renegotiating);
        }
        this.handshaker.setEnabledCipherSuites(this.enabledCipherSuites);
        this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
    }
    
    /**
     * Under handshakeLock, only the first thread runs the initial handshake. A thread waiting on
     * the lock finds the state changed afterwards and skips it. continueHandshake activates the
     * handshaker, and receiveRecord with expectAppData false then reads records until the state is
     * connected.
     */
    private void beginHandshake() throws IOException {
        synchronized (this.handshakeLock) {
            if (this.getState() == STATE_HANDSHAKE_REQUESTED) {
                this.continueHandshake();
                if (this.applicationRecord == null) {
                    (this.applicationRecord = new AppRecord()).setHandshakeHash(this.appInput.readBuffer.getHandshakeHash());
                    this.applicationRecord.setHelloVersion(this.appInput.readBuffer.getHelloVersion());
                    this.applicationRecord.enableFormatChecks();
                }
                this.receiveRecord(this.applicationRecord, false);
                this.applicationRecord = null;
            }
        }
    }
    
    /**
     * Public entry point. Interrupted-I/O exceptions, such as read timeouts, are rethrown
     * unchanged.
     */
    @Override
    public void startHandshake() throws IOException {
        this.doHandshake(true);
    }
    
    /**
     * Runs the initial handshake or starts a renegotiation. checkNotClosed rejects closed sockets
     * first, and any exception goes through handleExceptionInternal, which usually sends a fatal
     * alert.
     */
    private void doHandshake(final boolean rethrowInterrupted) throws IOException {
        this.checkNotClosed();
        try {
            if (this.getState() == STATE_HANDSHAKE_REQUESTED) {
                this.beginHandshake();
            }
            else {
                this.continueHandshake();
            }
        }
        catch (Exception ex) {
            this.handleExceptionInternal(ex, rethrowInterrupted);
        }
    }
    
    /**
     * Unconnected and closing or closed states throw. Connected creates a renegotiation
     * handshaker, and an ongoing renegotiation returns at once. On first activation a client
     * handshaker always kickstarts. A server one kickstarts only outside the initial handshake and
     * then resets its handshake hash.
     */
    private synchronized void continueHandshake() throws IOException {
        switch (this.state) {
            default: {
                throw new SocketException(SslSocketImpl.messages[7]);
            }
            case STATE_UNCONNECTED: {
                throw new SocketException(SslSocketImpl.messages[6]);
            }
            case STATE_HANDSHAKE_REQUESTED: {
                break;
            }
            case STATE_CONNECTED: {
                this.initHandshaker();
                break;
            }
            case STATE_RENEGOTIATING: {
                return;
            }
        }
        if (!this.handshaker.isActivated()) {
            if (this.state == STATE_RENEGOTIATING) {
                this.handshaker.activate(this.protocolVersion);
            }
            else {
                this.handshaker.activate(null);
            }
            if (this.handshaker instanceof ClientHandshaker) {
                this.handshaker.kickstart();
            }
            else if (this.state != STATE_HANDSHAKE_REQUESTED) {
                this.handshaker.kickstart();
                this.handshaker.handshakeHash.reset();
            }
        }
    }
    
    /**
     * Only close() leads to closed final, so a socket closed by the peer's close_notify or by an
     * error still reports false here.
     */
    @Override
    public boolean isClosed() {
        return this.getState() == STATE_CLOSED_FINAL;
    }
    
    /**
     * Returns false while data may still flow, true at a clean end of stream, and throws for a
     * socket that is unconnected, closed final, or failed with a pending exception. That exception
     * is wrapped with the original as cause.
     */
    boolean checkReadable() throws IOException {
        switch (this.getState()) {
            case STATE_UNCONNECTED: {
                throw new SocketException(SslSocketImpl.messages[12]);
            }
            case STATE_HANDSHAKE_REQUESTED:
            case STATE_CONNECTED:
            case STATE_RENEGOTIATING:
            case STATE_CLOSE_REQUESTED: {
                return false;
            }
            default: {
                if (this.pendingException == null) {
                    return true;
                }
                final IOException ex = new SSLException(SslSocketImpl.messages[28] + this.pendingException);
                ex.initCause(this.pendingException);
                throw ex;
            }
            case STATE_CLOSED_FINAL: {
                throw new SocketException(SslSocketImpl.messages[13]);
            }
        }
    }
    
    /**
     * Also rejects the close-requested state, which checkReadable still treats as readable.
     * Exceptions thrown by checkReadable pass through unchanged.
     */
    void checkNotClosed() throws IOException {
        if (!this.checkReadable() && this.getState() != STATE_CLOSE_REQUESTED) {
            return;
        }
        throw new SocketException(SslSocketImpl.messages[56]);
    }
    
    /**
     * Closes the transport without regard to autoClose: the inherited socket, or the wrapped one.
     */
    protected void closeSocketImpl() throws IOException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[10]);
        }
        if (this.baseSocket == this) {
            super.close();
        }
        else {
            this.baseSocket.close();
        }
    }
    
    /**
     * A wrapped socket is closed only with autoClose. When it is kept open and this side started
     * the close, incoming records are read and discarded until the peer's close ends the stream,
     * and any errors are swallowed.
     */
    private void closeInternal(final boolean selfInitiated) throws IOException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[26]);
        }
        if (this.baseSocket == this) {
            super.close();
        }
        else if (this.autoClose) {
            this.baseSocket.close();
        }
        else if (selfInitiated) {
            this.drainRecords(false);
        }
    }
    
    /**
     * Sends close_notify if needed, then marks the socket closed final so isClosed reports true.
     */
    @Override
    public void close() throws IOException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[71]);
        }
        this.closeNotify(true);
        this.setState(STATE_CLOSED_FINAL);
    }
    
    /**
     * Sends close_notify once and moves to close requested, then closes the transport. A second
     * self-initiated caller waits until the first reaches closed. The finally block always leaves
     * the state at closed or higher, so callers such as receiveRecord can rely on their loops
     * ending.
     */
    private void closeNotify(final boolean selfInitiated) throws IOException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[4] + selfInitiated + "");
        }
        Throwable failure = null;
        boolean disposeKeys = false;
        try {
            switch (this.getState()) {
                case STATE_UNCONNECTED:
                case STATE_CLOSED:
                case STATE_CLOSED_FINAL: {
                    return;
                }
                // After a fatal alert only the transport is closed, with no close_notify.
                case STATE_ALERT_FAILED: {
                    this.closeSocketImpl();
                    return;
                }
                default: {
                    int state;
                    // The state is rechecked under the monitor because another thread may have
                    // closed the socket since the first read.
                    synchronized (this) {
                        if ((state = this.getState()) == STATE_CLOSED || state == STATE_ALERT_FAILED || state == STATE_CLOSED_FINAL) {
                            return;
                        }
                        if (state != STATE_CLOSE_REQUESTED) {
                            try {
                                this.sendWarning((byte)0);
                                this.state = STATE_CLOSE_REQUESTED;
                            }
                            catch (Throwable e) {
                                this.state = STATE_ALERT_FAILED;
                                failure = e;
                                disposeKeys = true;
                                this.closeInternal(selfInitiated);
                                return;
                            }
                        }
                    }
                    // Another thread already sent close_notify. A peer-initiated call returns at
                    // once, while a self-initiated one waits for the state to reach closed and
                    // ignores interrupts while waiting.
                    if (state == STATE_CLOSE_REQUESTED) {
                        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                            System.out.println(currentThreadName() + SslSocketImpl.messages[5] + this.getState());
                        }
                        if (!selfInitiated) {
                            return;
                        }
                        // another thread is closing; wait until it is done
                        synchronized (this) {
                            while (this.state < STATE_CLOSED) {
                                try {
                                    this.wait();
                                }
                                catch (InterruptedException ex) {}
                            }
                        }
                        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                            System.out.println(currentThreadName() + SslSocketImpl.messages[3] + this.getState());
                        }
                        return;
                    }
                    // This thread sent close_notify, so it owns the key disposal and the transport
                    // close.
                    disposeKeys = true;
                    this.closeInternal(selfInitiated);
                    return;
                }
            }
        }
        finally {
            // notifyAll wakes threads waiting in the close-requested branch.
            synchronized (this) {
                this.state = ((this.state == STATE_CLOSED_FINAL) ? STATE_CLOSED_FINAL : STATE_CLOSED);
                this.notifyAll();
            }
            if (disposeKeys) {
                this.readState.dispose();
                this.writeState.dispose();
                this.authContext = null;
                this.flagPending = false;
                this.clientRandom = null;
                this.serverRandom = null;
                this.sessionSecret = null;
                this.clearSessionKeys();
            }
            if (failure != null) {
                if (failure instanceof Error) {
                    throw (Error)failure;
                }
                if (failure instanceof RuntimeException) {
                    throw (RuntimeException)failure;
                }
            }
        }
    }
    
    /**
     * Reads and discards records until the state is closed or failed. Socket timeouts are retried,
     * and only logged when debugging. Any other IOException ends the drain and is rethrown only
     * when rethrow is true. applicationRecord is reset only on a normal exit.
     */
    void drainRecords(final boolean rethrow) throws IOException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[33] + this.getState());
        }
        try {
            int state;
            while ((state = this.getState()) != STATE_CLOSED && state != STATE_ALERT_FAILED && state != STATE_CLOSED_FINAL) {
                if (this.applicationRecord == null) {
                    this.applicationRecord = new AppRecord();
                }
                try {
                    this.receiveRecord(this.applicationRecord, true);
                }
                catch (SocketTimeoutException ex) {
                    if (SslSocketImpl.debug == null || !Debug.isOn(SslSocketImpl.messages[1])) {
                        continue;
                    }
                    System.out.println(currentThreadName() + SslSocketImpl.messages[32] + ex);
                }
            }
            this.applicationRecord = null;
        }
        catch (IOException ex) {
            if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                System.out.println(currentThreadName() + SslSocketImpl.messages[31] + ex);
            }
            if (rethrow) {
                throw ex;
            }
        }
    }
    
    /**
     * Each cipher is released while holding its own lock, so no read or write in progress uses it
     * at that moment.
     */
    private void clearSessionKeys() {
        synchronized (this.readLock) {
            this.readCipher.release();
        }
        this.writeLock.lock();
        try {
            this.writeCipher.release();
        }
        finally {
            this.writeLock.unlock();
        }
    }
    
    void handleException(final Exception ex) throws IOException {
        this.handleExceptionInternal(ex, true);
    }
    
    /**
     * Maps a failure to an exception for the caller. Interrupted I/O is rethrown only when
     * rethrowInterrupted is true, and SocketExceptions always. After an earlier fatal error,
     * IOExceptions are rethrown and others wrapped as internal_error. Otherwise a plain
     * IOException sends unexpected_message and is rethrown. Example: getSession passes false, so a
     * read timeout there fails the connection.
     */
    private synchronized void handleExceptionInternal(final Exception ex, final boolean rethrowInterrupted) throws IOException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[17] + ex.toString());
        }
        if (ex instanceof InterruptedIOException && rethrowInterrupted) {
            throw (IOException)ex;
        }
        if (ex instanceof SocketException) {
            throw (IOException)ex;
        }
        if (this.pendingException != null) {
            if (ex instanceof IOException) {
                throw (IOException)ex;
            }
            throw Alerts.getSSLException((byte)80, ex, SslSocketImpl.messages[16]);
        }
        else {
            final boolean sslException = ex instanceof SSLException;
            if (!sslException && ex instanceof IOException) {
                try {
                    this.fatalErrorWithCause((byte)10, ex);
                }
                catch (IOException ignored) {}
                throw (IOException)ex;
            }
            // SSLHandshakeException maps to handshake_failure (40), any other SSLException to
            // unexpected_message (10), and a non-IO exception to internal_error (80).
            // fatalErrorWithCause then throws.
            byte description;
            if (sslException) {
                if (ex instanceof SSLHandshakeException) {
                    description = 40;
                }
                else {
                    description = 10;
                }
            }
            else {
                description = 80;
            }
            this.fatalErrorWithCause(description, ex);
        }
    }
    
    /**
     * Sends an alert at warning level (1). Send errors are only logged.
     */
    void sendWarning(final byte description) {
        this.sendAlert((byte)1, description);
    }
    
    /**
     * Both fatalError variants always throw, so code after a call to either runs only if the call
     * is skipped.
     */
    synchronized void fatalError(final byte description, final String message) throws IOException {
        this.fatalAlert(description, message, null);
    }
    
    synchronized void fatalErrorWithCause(final byte description, final Throwable cause) throws IOException {
        this.fatalAlert(description, null, cause);
    }
    
    /**
     * Closes the input buffer, invalidates both sessions and moves to alert failed. Only for the
     * first error, it discards unread input during the initial handshake, sends a fatal alert
     * unless the description is -1, and records pendingException. It then closes the transport,
     * releases key material once, and always throws pendingException.
     */
    synchronized void fatalAlert(final byte description, final String message, final Throwable cause) throws IOException {
        if (this.appInput != null && this.appInput.readBuffer != null) {
            this.appInput.readBuffer.close();
        }
        this.currentSession.invalidate();
        if (this.handshakeSession != null) {
            this.handshakeSession.invalidate();
        }
        final int oldState = this.state;
        if (this.state < STATE_ALERT_FAILED) {
            this.state = STATE_ALERT_FAILED;
        }
        if (this.pendingException == null) {
            if (oldState == STATE_HANDSHAKE_REQUESTED) {
                // Input already buffered on the raw stream is skipped only while the initial
                // handshake is pending.
                this.rawInput.skip(this.rawInput.available());
            }
            if (description != -1) {
                this.sendAlert((byte)2, description);
            }
            if (cause instanceof SSLException) {
                this.pendingException = (SSLException)cause;
            }
            else {
                this.pendingException = Alerts.getSSLException(description, cause, message);
            }
        }
        this.closeSocketImpl();
        if (this.state < STATE_CLOSED) {
            this.state = ((oldState == STATE_CLOSED_FINAL) ? STATE_CLOSED_FINAL : STATE_CLOSED);
            this.readCipher.release();
            this.writeCipher.release();
            this.readState.dispose();
            this.writeState.dispose();
            this.authContext = null;
            this.flagPending = false;
            this.clientRandom = null;
            this.serverRandom = null;
            this.sessionSecret = null;
        }
        throw this.pendingException;
    }
    
    /**
     * Reads the level and description bytes. A description of -1, which also results when the byte
     * is missing, is answered with illegal_parameter.
     */
    private void processAlert(final AppRecord appRecord) throws IOException {
        final byte level = (byte)appRecord.read();
        final byte description = (byte)appRecord.read();
        if (description == -1) {
            this.fatalError((byte)47, SslSocketImpl.messages[64]);
        }
        if (SslSocketImpl.debug != null && (Debug.isOn(SslSocketImpl.messages[62]) || Debug.isOn(SslSocketImpl.messages[8]))) {
            final PrintStream out = System.out;
            synchronized (out) {
                out.print(currentThreadName());
                out.print(SslSocketImpl.messages[63] + this.protocolVersion + SslSocketImpl.messages[38]);
                if (level == 2) {
                    out.print(SslSocketImpl.messages[41]);
                }
                else if (level == 1) {
                    out.print(SslSocketImpl.messages[40]);
                }
                else {
                    out.print(SslSocketImpl.messages[59] + (0xFF & level) + SslSocketImpl.messages[36]);
                }
                out.println(Alerts.alertDescription(description));
            }
        }
        // Warning level. close_notify during the initial handshake is fatal, while a later one
        // makes this side answer and close. Other warnings go to the handshaker if one exists and
        // are otherwise ignored.
        if (level == 1) {
            if (description == 0) {
                if (this.state == STATE_HANDSHAKE_REQUESTED) {
                    this.fatalError((byte)10, SslSocketImpl.messages[61]);
                }
                else {
                    this.closeNotify(false);
                }
            }
            else if (this.handshaker != null) {
                this.handshaker.handshakeAlert(description);
            }
            return;
        }
        // Any other level is fatal. pendingException is set from the peer's description first, so
        // fatalError sends no alert back and throws an exception that names the peer's alert.
        final String message = SslSocketImpl.messages[60] + Alerts.alertDescription(description);
        if (this.pendingException == null) {
            this.pendingException = Alerts.getSSLException(description, message);
        }
        this.fatalError((byte)10, message);
    }
    
    /**
     * Nothing is sent once close is requested, or during the initial handshake before the
     * handshaker has started. The record carries the current protocol version, and a failed send
     * is only logged, so callers never see an IOException.
     */
    private void sendAlert(final byte level, final byte description) {
        if (this.state >= STATE_CLOSE_REQUESTED) {
            return;
        }
        if (this.state == STATE_HANDSHAKE_REQUESTED) {
            if (this.handshaker == null) {
                return;
            }
            if (!this.handshaker.isStarted()) {
                return;
            }
        }
        final OutputRecord outputRecord = new OutputRecord((byte)21);
        outputRecord.setRecordVersion(this.protocolVersion);
        final boolean debugOn = SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1]);
        if (debugOn) {
            final PrintStream out = System.out;
            synchronized (out) {
                out.print(currentThreadName());
                out.print(SslSocketImpl.messages[39] + this.protocolVersion + SslSocketImpl.messages[38]);
                if (level == 2) {
                    out.print(SslSocketImpl.messages[41]);
                }
                else if (level == 1) {
                    out.print(SslSocketImpl.messages[40]);
                }
                else {
                    out.print(SslSocketImpl.messages[37] + (0xFF & level) + SslSocketImpl.messages[36]);
                }
                out.println(SslSocketImpl.messages[34] + Alerts.alertDescription(description));
            }
        }
        outputRecord.write(level);
        outputRecord.write(description);
        try {
            this.sendRecord(outputRecord);
        }
        catch (IOException ex) {
            if (debugOn) {
                System.out.println(currentThreadName() + SslSocketImpl.messages[35] + ex);
            }
        }
    }
    
    /**
     * Allowed only during a handshake. The new cipher and state are obtained first, and the old
     * ones are released only on success, so a GeneralSecurityException leaves the previous cipher
     * in place.
     */
    private void activateReadCipher() throws SSLException {
        if (this.state != STATE_HANDSHAKE_REQUESTED && this.state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(SslSocketImpl.messages[25]);
        }
        final SslCipher readCipher = this.readCipher;
        final CipherState readState = this.readState;
        try {
            this.readCipher = this.handshaker.newReadCipher();
            this.readState = this.handshaker.newReadState();
        }
        catch (GeneralSecurityException ex) {
            throw (SSLException)new SSLException(SslSocketImpl.messages[24]).initCause(ex);
        }
        readCipher.release();
        readState.dispose();
    }
    
    /**
     * Same order as for reading. readyForAppData is then set again, so the next application record
     * is the first one under the new cipher.
     */
    void activateWriteCipher() throws SSLException {
        if (this.state != STATE_HANDSHAKE_REQUESTED && this.state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(SslSocketImpl.messages[25]);
        }
        final SslCipher writeCipher = this.writeCipher;
        final CipherState writeState = this.writeState;
        try {
            this.writeCipher = this.handshaker.newWriteCipher();
            this.writeState = this.handshaker.newWriteState();
        }
        catch (GeneralSecurityException ex) {
            throw (SSLException)new SSLException(SslSocketImpl.messages[24]).initCause(ex);
        }
        writeCipher.release();
        writeState.dispose();
        this.readyForAppData = true;
    }
    
    /**
     * The application output record is updated too, so later records carry the new version.
     */
    synchronized void setProtocolVersion(final ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
        this.appOutput.record.setRecordVersion(protocolVersion);
    }
    
    /**
     * With no host set, or an empty one, the peer address is reverse-resolved once and cached in
     * host. peerHost is not changed.
     */
    synchronized String getHost() {
        if (this.host == null || this.host.length() == 0) {
            this.host = this.getInetAddress().getHostName();
        }
        return this.host;
    }
    
    synchronized String getPeerHost() {
        return this.peerHost;
    }
    
    /**
     * Sets both host and peerHost.
     */
    public synchronized void setHost(final String host) {
        this.host = host;
        this.peerHost = host;
    }
    
    /**
     * Bytes waiting on the raw input, still encrypted, not the application data ready to read.
     */
    protected synchronized int available() throws IOException {
        return this.rawInput.available();
    }
    
    /**
     * Both streams exist from construction. Only an unconnected or closed-final socket is refused.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (this.isClosed()) {
            throw new SocketException(SslSocketImpl.messages[13]);
        }
        if (this.state == STATE_UNCONNECTED) {
            throw new SocketException(SslSocketImpl.messages[12]);
        }
        return this.appInput;
    }
    
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (this.isClosed()) {
            throw new SocketException(SslSocketImpl.messages[13]);
        }
        if (this.state == STATE_UNCONNECTED) {
            throw new SocketException(SslSocketImpl.messages[12]);
        }
        return this.appOutput;
    }
    
    /**
     * Runs a pending initial handshake first. Failures are only logged, so the caller then gets
     * currentSession, which is still the initial null session.
     */
    @Override
    public SSLSession getSession() {
        if (this.getState() == STATE_HANDSHAKE_REQUESTED) {
            try {
                this.doHandshake(false);
            }
            catch (IOException ex) {
                if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[8])) {
                    System.out.println(currentThreadName() + SslSocketImpl.messages[9] + ex);
                }
            }
        }
        synchronized (this) {
            return this.currentSession;
        }
    }
    
    @Override
    public synchronized SSLSession getHandshakeSession() {
        return this.handshakeSession;
    }
    
    synchronized void setSession(final SessionImpl handshakeSession) {
        this.handshakeSession = handshakeSession;
    }
    
    /**
     * The handshaker is updated only before it activates. After that the setting applies from the
     * next handshake, when initHandshaker reads the field.
     */
    @Override
    public synchronized void setEnableSessionCreation(final boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
        if (this.handshaker != null && !this.handshaker.isActivated()) {
            this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
        }
    }
    
    @Override
    public synchronized boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }
    
    /**
     * Setting need to false also clears any want setting. A server handshaker that has not yet
     * activated is updated.
     */
    @Override
    public synchronized void setNeedClientAuth(final boolean need) {
        this.clientAuthMode = need ? CLIENT_AUTH_REQUIRED : CLIENT_AUTH_NONE;
        if (this.handshaker != null && this.handshaker instanceof ServerHandshaker && !this.handshaker.isActivated()) {
            ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuthMode);
        }
    }
    
    @Override
    public synchronized boolean getNeedClientAuth() {
        return this.clientAuthMode == CLIENT_AUTH_REQUIRED;
    }
    
    @Override
    public synchronized void setWantClientAuth(final boolean want) {
        this.clientAuthMode = want ? CLIENT_AUTH_WANTED : CLIENT_AUTH_NONE;
        if (this.handshaker != null && this.handshaker instanceof ServerHandshaker && !this.handshaker.isActivated()) {
            ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuthMode);
        }
    }
    
    @Override
    public synchronized boolean getWantClientAuth() {
        return this.clientAuthMode == CLIENT_AUTH_WANTED;
    }
    
    /**
     * Changing the mode is allowed before handshake activation only. A protocol list still at the
     * default of the old mode is replaced with the default of the new one. In the
     * handshake-requested state, resetting to unconnected lets initHandshaker build a handshaker
     * for the new mode.
     */
    @Override
    public synchronized void setUseClientMode(final boolean clientMode) {
        switch (this.state) {
            case STATE_UNCONNECTED: {
                if (this.serverMode != !clientMode && ProtocolList.matchesDefault(this.protocolList)) {
                    this.protocolList = ProtocolList.select(!clientMode);
                }
                this.serverMode = !clientMode;
                break;
            }
            case STATE_HANDSHAKE_REQUESTED: {
                assert this.handshaker != null;
                if (!this.handshaker.isActivated()) {
                    if (this.serverMode != !clientMode && ProtocolList.matchesDefault(this.protocolList)) {
                        this.protocolList = ProtocolList.select(!clientMode);
                    }
                    this.serverMode = !clientMode;
                    this.state = STATE_UNCONNECTED;
                    this.initHandshaker();
                    break;
                }
            }
            // Reached from an activated handshake by falling through the previous case, and from
            // every later state.
            default: {
                if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
                    System.out.println(currentThreadName() + SslSocketImpl.messages[0] + this.state);
                }
                throw new IllegalArgumentException(SslSocketImpl.messages[2]);
            }
        }
    }
    
    @Override
    public synchronized boolean getUseClientMode() {
        return !this.serverMode;
    }
    
    /**
     * The availability cache is cleared first, so each call reflects what is available now.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.clearAvailableCache();
        return CipherSuiteList.getSupported().toStringArray();
    }
    
    @Override
    public synchronized void setEnabledCipherSuites(final String[] suites) {
        this.enabledCipherSuites = new CipherSuiteList(suites);
        if (this.handshaker != null && !this.handshaker.isActivated()) {
            this.handshaker.setEnabledCipherSuites(this.enabledCipherSuites);
        }
    }
    
    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return this.enabledCipherSuites.toStringArray();
    }
    
    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getDefault().getNames();
    }
    
    /**
     * The new list is built for the current mode and reaches the handshaker only before it
     * activates.
     */
    @Override
    public synchronized void setEnabledProtocols(final String[] protocols) {
        this.protocolList = new ProtocolList(protocols, this.serverMode);
        if (this.handshaker != null && !this.handshaker.isActivated()) {
            this.handshaker.setEnabledProtocols(this.protocolList);
        }
    }
    
    @Override
    public synchronized String[] getEnabledProtocols() {
        return this.protocolList.getNames();
    }
    
    /**
     * For a wrapped socket the timeout is set on baseSocket.
     */
    @Override
    public void setSoTimeout(final int timeout) throws SocketException {
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[1])) {
            System.out.println(currentThreadName() + SslSocketImpl.messages[58] + timeout + SslSocketImpl.messages[57]);
        }
        if (this.baseSocket == this) {
            super.setSoTimeout(timeout);
        }
        else {
            this.baseSocket.setSoTimeout(timeout);
        }
    }
    
    /**
     * Null is rejected. The caller's access control context is stored for delivery, and adding the
     * same listener again replaces its stored context.
     */
    @Override
    public synchronized void addHandshakeCompletedListener(final HandshakeCompletedListener handshakeCompletedListener) {
        if (handshakeCompletedListener == null) {
            throw new IllegalArgumentException(SslSocketImpl.messages[23]);
        }
        if (this.handshakeListeners == null) {
            this.handshakeListeners = new HashMap<HandshakeCompletedListener, AccessControlContext>(4);
        }
        this.handshakeListeners.put(handshakeCompletedListener, AccessController.getContext());
    }
    
    /**
     * Throws if no listener is registered or this one is unknown. The map goes back to null when
     * the last listener is removed.
     */
    @Override
    public synchronized void removeHandshakeCompletedListener(final HandshakeCompletedListener handshakeCompletedListener) {
        if (this.handshakeListeners == null) {
            throw new IllegalArgumentException(SslSocketImpl.messages[55]);
        }
        if (this.handshakeListeners.remove(handshakeCompletedListener) == null) {
            throw new IllegalArgumentException(SslSocketImpl.messages[54]);
        }
        if (this.handshakeListeners.isEmpty()) {
            this.handshakeListeners = null;
        }
    }
    
    /**
     * Adds the endpoint identification algorithm and algorithm constraints stored here to the
     * inherited parameters.
     */
    @Override
    public synchronized SSLParameters getSSLParameters() {
        final SSLParameters sslParameters = super.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm(this.endpointIdAlgorithm);
        sslParameters.setAlgorithmConstraints(this.algorithmConstraints);
        return sslParameters;
    }
    
    /**
     * Unlike the other setters, this one updates the handshaker until it has started, not only
     * until it activates.
     */
    @Override
    public synchronized void setSSLParameters(final SSLParameters sslParameters) {
        super.setSSLParameters(sslParameters);
        this.endpointIdAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
        this.algorithmConstraints = sslParameters.getAlgorithmConstraints();
        if (this.handshaker != null && !this.handshaker.isStarted()) {
            this.handshaker.setEndpointIdAlgorithm(this.endpointIdAlgorithm);
            this.handshaker.setAlgorithmConstraints(this.algorithmConstraints);
        }
    }
    
    /**
     * Reports whether a ChangeCipherSpec has been accepted in the current handshake.
     */
    boolean isExpectingFinished() {
        return this.changeCipherReceived;
    }
    
    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }
    
    /**
     * Built from the hash code in hex, the current cipher suite and the description of the socket
     * carrying the traffic.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer(80);
        sb.append(Integer.toHexString(this.hashCode()));
        sb.append("");
        sb.append(this.currentSession.getCipherSuite());
        sb.append(SslSocketImpl.messages[27]);
        if (this.baseSocket == this) {
            sb.append(super.toString());
        }
        else {
            sb.append(this.baseSocket.toString());
        }
        sb.append("");
        return sb.toString();
    }
    
    /**
     * Assumes the inherited input stream is a FileInputStream; any other type makes the cast throw
     * ClassCastException.
     */
    protected FileDescriptor getFileDescriptor() throws IOException {
        return ((FileInputStream)super.getInputStream()).getFD();
    }
    
    ByteArrayWrapper getAuthContext() {
        return this.authContext;
    }
    
    boolean isFlagPending() {
        return this.flagPending;
    }
    
    void setFlagPending(final boolean flagPending) {
        this.flagPending = flagPending;
    }
    
    /**
     * The getters return the stored arrays themselves, while the setters below copy their input. A
     * null argument to a setter throws NullPointerException.
     */
    byte[] getClientRandom() {
        return this.clientRandom;
    }
    
    byte[] getServerRandom() {
        return this.serverRandom;
    }
    
    void setClientRandom(final byte[] random) {
        this.clientRandom = new byte[random.length];
        System.arraycopy(random, 0, this.clientRandom, 0, random.length);
    }
    
    void setServerRandom(final byte[] random) {
        this.serverRandom = new byte[random.length];
        System.arraycopy(random, 0, this.serverRandom, 0, random.length);
    }
    
    byte[] getSessionSecret() {
        return this.sessionSecret;
    }
    
    void setSessionSecret(final byte[] secret) {
        this.sessionSecret = new byte[secret.length];
        System.arraycopy(secret, 0, this.sessionSecret, 0, secret.length);
    }
    
    // first step of the string decoding: a single-character string gets its character masked
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x1c;
        return chars;
    }
    
    // second step of the string decoding: every character is masked with a five-value rolling key
    private static String toXorString(final char[] chars) {
        // The result is interned, so equal strings share one instance.
        int i = 0;
        while (i < chars.length) {
            final int key;
            switch (i % 5) {
                case 0: {
                    key = 97;
                    break;
                }
                case 1: {
                    key = 85;
                    break;
                }
                case 2: {
                    key = 112;
                    break;
                }
                case 3: {
                    key = 13;
                    break;
                }
                default: {
                    key = 28;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
    
    static {
        // messages must be filled before Debug.getInstance, which takes its name from messages[1].
        final String[] strings = new String[72];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = toXorString(toXorChars(""));
        }
        messages = strings;
        debug = Debug.getInstance(SslSocketImpl.messages[1]);
        if (SslSocketImpl.debug != null && Debug.isOn(SslSocketImpl.messages[8])) {
            System.out.println(toXorString(toXorChars("")));
        }
    }
    
    /**
     * Thread that delivers one HandshakeCompletedEvent to a snapshot of the listeners.
     */
    private static class ListenerNotifier extends Thread
    {
        private Set<Map.Entry<HandshakeCompletedListener, AccessControlContext>> entries;
        private HandshakeCompletedEvent event;
        private static final String threadName;
        
        ListenerNotifier(final Set<Map.Entry<HandshakeCompletedListener, AccessControlContext>> entries, final HandshakeCompletedEvent event) {
            super(ListenerNotifier.threadName);
            this.entries = entries;
            this.event = event;
        }
        
        @Override
        public void run() {
            // Each listener runs inside doPrivileged with the context saved when it was added, so
            // its permissions are limited to that context. A listener that throws ends the loop,
            // and the remaining listeners are not called.
            for (final Map.Entry<HandshakeCompletedListener, AccessControlContext> entry : this.entries) {
                final HandshakeCompletedListener l = entry.getKey();
                AccessController.doPrivileged(new PrivilegedAction<Void>() {
                    @Override
                    public Void run() {
                        l.handshakeCompleted(ListenerNotifier.this.event);
                        return null;
                    }
                }, entry.getValue());
            }
        }
        
        static {
            // thread name is stored masked with a five-value rolling key
            final char[] chars = "".toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 48;
                        break;
                    }
                    case 1: {
                        key = 89;
                        break;
                    }
                    case 2: {
                        key = 67;
                        break;
                    }
                    case 3: {
                        key = 114;
                        break;
                    }
                    default: {
                        key = 35;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ key);
                i++;
            }
            threadName = new String(chars).intern();
        }
    }
}
