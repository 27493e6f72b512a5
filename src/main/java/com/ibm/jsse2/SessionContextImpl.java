package com.ibm.jsse2;

import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionContextImpl implements SSLSessionContext {

    // Hashtable<ByteArrayWrapper,SessionImpl>
    private Hashtable sessionsById = new Hashtable();

    // Hashtable<String,SessionImpl>
    private Hashtable sessionsByHost = new Hashtable();

    // Maximum number of cached sessions; 0 means no limit.
    private int cacheSize;

    private long timeoutMillis = 86400000;  // 24 hrs

    private final static Debug debug;

    private final static String strings[];

    static {
        String[] strs = new String[8];
        strs[0] = decode(toChars(""));
        strs[1] = decode(toChars(""));
        strs[2] = decode(toChars(""));
        strs[3] = decode(toChars(""));
        strs[4] = decode(toChars(""));
        strs[5] = decode(toChars(""));
        strs[6] = decode(toChars(""));
        strs[7] = decode(toChars(""));
        strings = strs;
        debug = Debug.getInstance(decode(toChars("")));
    }

    SessionContextImpl() {
        cacheSize = getDefaultCacheSize();
    }

    @Override
    public SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException(strings[0]);
        }
        SSLSession ret = (SSLSession) sessionsById.get(new ByteArrayWrapper(sessionId));
        return getIfValid(ret);
    }

    /**
     * Return all the session ids (as byte arrays) of all non-expired session objects in the
     * internal ssl session cache. The results are returned as an {@code Enumeration<byte[]>} of
     * byte arrays. Defined in SSLSessionContext.
     *
     * @see javax.net.ssl.SSLSessionContext#getIds
     */
    @Override
    public Enumeration getIds() {
        Vector retvec = new Vector(sessionsById.size());
        Enumeration keys;
        /* NOTE: the ids are stored as ByteArrayWrappers, so the byte arrays are copied
         before they are returned. */
        for (keys = sessionsById.keys(); keys.hasMoreElements();) {
            ByteArrayWrapper baw = (ByteArrayWrapper) keys.nextElement();
            SSLSession session = (SSLSession) sessionsById.get(baw);
            if (!isExpired(session)) {
                retvec.addElement(baw.copyBytes());
            }
        }
        return retvec.elements();
    }

    /**
     * Set the timeout of cached sessions, in seconds. Defined in SSLSessionContext.
     *
     * @param seconds the new timeout value; 0 means no timeout.
     * @see javax.net.ssl.SSLSessionContext#setSessionTimeout
     */
    @Override
    public void setSessionTimeout(int seconds)
            throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeoutMillis = seconds * 1000L;
        if (debug != null && Debug.isOn(strings[4])) {
            System.out.println(strings[2] + seconds + strings[3]);
        }
        // we do not edit the existing entries in the cache.
    }

    /**
     * Return the timeout of cached sessions, in seconds. Defined in SSLSessionContext.
     *
     * @see javax.net.ssl.SSLSessionContext#getSessionTimeout
     */
    @Override
    public int getSessionTimeout() {
        return (int) (timeoutMillis / 1000);
    }

    /**
     * Set the number of sessions kept in the memory cache. Defined in SSLSessionContext.
     *
     * @param size 0 if we want no limit (we will allow "unlimited"), or the number of entries this
     * cache may keep.
     * @see javax.net.ssl.SSLSessionContext#setSessionCacheSize
     */
    @Override
    public void setSessionCacheSize(int size)
            throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheSize = size;
        if (debug != null && Debug.isOn(strings[4])) {
            System.out.println(strings[7] + cacheSize);
        }
        if (cacheSize != 0) {
            if (sessionsById.size() > cacheSize) {
                evictToSize(cacheSize);
            }
        }
    }

    /**
     * Return the number of sessions this cache currently allows to be cached. Defined in
     * SSLSessionContext.
     *
     * @see javax.net.ssl.SSLSessionContext#getSessionCacheSize
     */
    @Override
    public int getSessionCacheSize() {
        return cacheSize;
    }

    // ---------------------------------------------------------------
    // Private and Package-Private Methods
    // ---------------------------------------------------------------
    /* Handier version for internal use. */
    SessionImpl getSessionById(byte[] sessionId) {
        return (SessionImpl) getSession(sessionId);
    }

    /**
     * Get a session for reuse during creation of a new SSL client-side connection. Sessions are
     * searched by the peer host and port; expired sessions are invalidated and not returned.
     *
     * @param host The name of the peer host.
     * @param port The port number.
     * @return An SSLSession that had previously been created between the specified peers, or null
     * if none found.
     */
    SessionImpl getSessionByHost(String host, int port) {
        if (host == null && port == -1) {
            return null;
        }
        SessionImpl tmpSession = null;
        tmpSession = (SessionImpl) sessionsByHost.get(hostKey(host, port));
        return (SessionImpl) getIfValid(tmpSession);
    }

    /**
     * Get a hash table key given a host name and port.
     */
    private String hostKey(String host, int port) {
        return (host + "" + String.valueOf(port)).toLowerCase();
    }

    /** Place a newly created and authenticated session in the cache. */
    void putSession(SessionImpl session) {
        if (cacheSize != 0) {
            if (sessionsById.size() >= cacheSize) {
                evictToSize(cacheSize - 1);
            }
        }
        sessionsById.put(session.getSessionIdWrapper(), session);
        if (session.getPeerHost() != null && session.getPeerPort() != -1) { // also push by host,port
            if (debug != null) {
                System.out.println(strings[1] + session);
            }
            sessionsByHost.put(hostKey(session.getPeerHost(), session.getPeerPort()), session);
        }
        session.setSessionContext(this);
    }

    // Invalidate expired and least recently used sessions until at most maxSize remain.
    private synchronized void evictToSize(int maxSize) {
        int count = sessionsById.size();
        if (maxSize < 0) {
            return;
        }
        while (count > maxSize) {
            int entryCount = 0;
            SessionImpl oldest = null, candidate = null;
            Enumeration e = null;
            if (debug != null && Debug.isOn(strings[4])) {
                System.out.println(strings[6] + cacheSize);
            }
            for (entryCount = 0, e = sessionsById.elements();
                    e.hasMoreElements(); entryCount++) {
                try {
                    candidate = (SessionImpl) e.nextElement();
                } catch (NoSuchElementException ee) {
                    break;
                }
                if (isExpired(candidate)) {
                    oldest = candidate;
                    if (debug != null && Debug.isOn(strings[4])) {
                        System.out.println(strings[5] + oldest);
                    }
                    oldest.invalidate();
                    entryCount--;
                    continue;
                }
                if (oldest == null || candidate.getLastAccessedTime() < oldest.getLastAccessedTime()) {
                    oldest = candidate;
                }
            }
            if (oldest != null) {               // found entry to evict
                if (entryCount > maxSize) {
                    if (debug != null && Debug.isOn(strings[4])) {
                        System.out.println(strings[5] + oldest);
                    }
                    oldest.invalidate();
                    entryCount--;
                }
            }
            count = entryCount;
        }
    }

    // call back from session when it invalidates
    void removeSession(ByteArrayWrapper sessionId) {
        SessionImpl sess = (SessionImpl) sessionsById.get(sessionId);
        sessionsById.remove(sessionId);
        sessionsByHost.remove(hostKey(sess.getPeerHost(), sess.getPeerPort()));

    }

    private int getDefaultCacheSize() {
        int ret = 0;
        try { // get the default cache size parameter
            String sessionCacheSizeStr
                    = (String) AccessController.doPrivileged(new CacheSizePropertyAction(this));
            if (sessionCacheSizeStr != null) {
                ret = Integer.valueOf(sessionCacheSizeStr).intValue();
            } else {
                ret = 100;
            }
        } catch (Exception e) {
            ret = 0;
        }
        return ret > 0 ? ret : 0;
    }

    // Return the session, or null after invalidating it if it has expired
    SSLSession getIfValid(SSLSession tmpSession) {
        if (isExpired(tmpSession)) {
            tmpSession.invalidate();
            return null;
        }
        return tmpSession;
    }

    // Return whether the session has expired
    boolean isExpired(SSLSession sess) {
        if (timeoutMillis == 0) {
            return (false); // By definition, zero implies no timeout
        }
        if ((sess != null)
                && ((sess.getCreationTime() + timeoutMillis) <= System.currentTimeMillis())) {
            return (true);
        }
        return (false);
    }

    // First step of the string decoding: a one-character string gets its character masked.
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 0) {
            return cs;
        }
        int length;
        do {
            length = cs.length;
            if (length >= 2) {
                return cs;
            }
        } while (length == 0);
        cs[0] ^= 0x79;
        return cs;
    }

    // Second step of the string decoding: XOR each character with a key cycling over five values.
    private static String decode(char[] cs) {
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 121;
            }
            cs[i] ^= key;
            i++;
        }
        return new String(cs).intern();
    }

}
