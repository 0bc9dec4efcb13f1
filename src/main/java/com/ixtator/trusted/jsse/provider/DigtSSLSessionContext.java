package com.ixtator.trusted.jsse.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * An implementation of the SSLSessionContext interface
 */
public final class DigtSSLSessionContext implements SSLSessionContext {

    private static final Logger log = Logger.getLogger(DigtSSLSessionContext.class.getCanonicalName());

    /**
     * No Java code here assigns ctx, so only nativeSetup can fill it in. finalize releases native
     * state only once it is nonzero, and sessions copy it when constructed.
     */
    private long ctx = 0;

    /*
     * The hash from the CTX_SESSION_ID to a SSLSession.
     */
    private Hashtable sessionHash;

    private int sessTimeout = 0;   // default 0 means no timeout

    private int sessCacheLimit = 0;  // default 0 means no limit


    /**
     * Creates a new SSLSessionContext
     */
    DigtSSLSessionContext(int verifyMode, String id) {
        nativeSetup(verifyMode, id);
        sessionHash = new Hashtable();
    }

    protected void finalize() {
        if (ctx != 0) {
            nativeRelease();
        }
    }

    // Javadoc description inherited from SSLSessionContext
    public SSLSession getSession(byte[] sessionId) {
        // Lookup is by byte content, not array identity. A null id throws
        // IllegalArgumentException.
        return (SSLSession)sessionHash.get(new CtxSessionId(sessionId));
    }

    // Javadoc description inherited from SSLSessionContext
    public Enumeration getIds() {
        // Each returned id is a copy, so changing it leaves the cache keys untouched.
        Vector<byte[]> idVector = new Vector<byte[]>();

        for (CtxSessionId sessid : (Set<CtxSessionId>)sessionHash.keySet()) {
            idVector.add(sessid.getId());
        }

        return idVector.elements();
    }

    // Javadoc description inherited from SSLSessionContext
    public void setSessionTimeout(int timeout)
    throws IllegalArgumentException {
        // flush compares sessTimeout with millisecond differences, while the native layer gets
        // whole seconds. For example, 1500 becomes 1, and anything under 1000 becomes 0.
        this.sessTimeout = timeout;
        nativeSetCacheParams(this.sessTimeout/1000, sessCacheLimit);
    }

    // Javadoc description inherited from SSLSessionContext
    public int getSessionTimeout() {
        return sessTimeout;
    }

    // Javadoc description inherited from SSLSessionContext
    public void setSessionCacheSize(int size) {
        this.sessCacheLimit = size;
        nativeSetCacheParams(sessTimeout/1000, this.sessCacheLimit);
    }

    // Javadoc description inherited from SSLSessionContext
    public int getSessionCacheSize() {
        return sessCacheLimit;
    }

    void addSession(SSLSession aSession) throws SSLException {
        CtxSessionId sessid = new CtxSessionId(aSession.getId());

        // An id already cached returns early, which keeps the stored session and skips the flush.
        if (sessionHash.containsKey(sessid)) {
            return;
        }

        // first, flush any cache if needed.
        flush();

        // now see if the cache has room
        if (sessCacheLimit > 0) {
            // A limit of 0 disables the check. The count is taken after expired and invalid
            // sessions have been dropped.
            if (sessionHash.size() > sessCacheLimit) {
                throw new SSLException("Session cache limit exceeded.");
            }
        }

        // can handle more clients, but only if its valid
        if (aSession.isValid()) {
            this.sessionHash.put(sessid, aSession);
        }
    }

    // flush the cache of all sessions which have expired
    private void flush()  {
        // iterate over a copy, since invalid sessions are removed from the hash
        for (SSLSession session : new ArrayList<SSLSession>((Collection<SSLSession>)sessionHash.values())) {

            // Is the session stale?
            if ((sessTimeout > 0) && ((System.currentTimeMillis() -
                (session.getLastAccessedTime())) > sessTimeout)) {
                // A session idle longer than sessTimeout is invalidated here, so the check below
                // then removes it. For example, timeout 60000 with the last access 61000 ms ago.
                session.invalidate();
            }
            // Is the session invalid?
            if (!session.isValid()) {
                // we'll remove it from the cache
                sessionHash.remove(new CtxSessionId(session.getId()));
            }
        }
        // let the native layer flush its cache as well
        nativeFlush();
    }

    /**
     * Wraps a session id so Hashtable keys compare by content. The array is kept without copying,
     * so callers must not change it afterwards.
     */
    static class CtxSessionId implements Comparable {

        private byte[] id;

        CtxSessionId(byte[] id) {
            if (id == null) {
                throw new IllegalArgumentException();
            }
            this.id = id;
        }

        public byte[] getId() {
            return id.clone();
        }

        public int hashCode() {
            int h = 0;
            for (int i = 0; i < id.length; ++i) {
                // Each byte is ORed into one of four byte lanes chosen by i mod 4. For example,
                // {0x01, 0x02} gives 0x0201, and {0x01, 0, 0, 0, 0x10} gives 0x11. Equal ids
                // always get equal hashes.
                h |= ((int) id[i] & 0xff) << ((i & 3) << 3);
            }
            return h;
        }

        public boolean equals(Object x) {
            if (x != null && x instanceof CtxSessionId) {
                return Arrays.equals(this.id, ((CtxSessionId) x).id);
            } else {
                return false;
            }
        }

        /**
         * Shorter ids sort first, then ids compare by signed byte value, so 0x80 sorts before
         * 0x7F. A null or non-CtxSessionId argument counts as smaller than this.
         */
        public int compareTo(Object x) {
            // The arg must be another CtxSessionId object
            if (x == null || !(x instanceof CtxSessionId)) {
                return 1;
            }
            byte[] ea = ((CtxSessionId) x).id;
            if (this.id.length != ea.length) {
                return (this.id.length < ea.length ? -1 : 1);
            }

            for (int i = 0; i < this.id.length; i++) {
                if (this.id[i] < ea[i]) {
                    return -1;
                } else if (this.id[i] > ea[i]) {
                    return 1;
                }
            }
            return 0;
        }
    }

    long getCtx() {
        return this.ctx;
    }

    /*
     * Load the native djcp20 library when the class is initialized.
     */
    static {
        System.loadLibrary("djcp20");
    }


    void setIdentity(String certPem, String pkeyPem, String password) {
        log.finer("entry");
        // Certificate, key and password are handed to native code as given, as PEM strings.
        nativeSetIdentity(certPem, pkeyPem, password);
    }

    private native void nativeSetup(int verifyMode, String id);

    private native void nativeSetCacheParams(int timeout, int cacheLimit);

    private native void nativeFlush();

    private native void nativeRelease();

    private native void nativeSetIdentity(String certPem, String pkeyPem, String password);

}
