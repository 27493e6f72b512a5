package com.ibm.jsse2;

/**
 * The session table of a context: its client sessions, found by peer
 * host and port, and its server sessions, found by id.
 */
final class SessionCache {
    final SessionContextImpl clientContext = new SessionContextImpl();
    final SessionContextImpl serverContext = new SessionContextImpl();

    /** The valid cached client session for the peer, or null. */
    SessionImpl getClientSession(String host, int port) {
        SessionImpl session = clientContext.getSessionByHost(host, port);
        return session != null && session.isRejoinable() ? session : null;
    }

    /** The valid cached server session of the id, or null. */
    SessionImpl getServerSession(byte[] id) {
        SessionImpl session = serverContext.getSessionById(id);
        return session != null && session.isRejoinable() ? session : null;
    }

    void put(SessionImpl session, boolean client) {
        (client ? clientContext : serverContext).putSession(session);
    }
}
