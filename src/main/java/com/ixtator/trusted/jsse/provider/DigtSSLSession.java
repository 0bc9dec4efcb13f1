/*
 * Represents one SSL session whose timing, invalidation and peer certificate chain come from
 * native methods in the djcp20 library. The session keeps the native session handle and the native
 * handle of its DigtSSLSessionContext. Java code sets the peer certificates once through
 * setPeerCertificates. Application values live in a Hashtable keyed by DigtSecureKey objects built
 * from the string key, and getPeerHost and getPeerPort read their answers from those values.
 * Listeners are told when their values are bound or unbound.
 */
package com.ixtator.trusted.jsse.provider;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * An implementation of the SSLSession interface
 *
 */
public final class DigtSSLSession implements SSLSession {

    private static final Logger log = Logger.getLogger(DigtSSLSession.class.getCanonicalName());

    private SSLSessionContext context;

    // Application values bound to this session, keyed by DigtSecureKey.
    private Hashtable sessionData;

    /**
     * Raw session id bytes; getId returns this same array, not a copy.
     */
    private byte[] id;

    private long sess = 0;

    /**
     * Copied from the context at construction; stays 0 when the context is null.
     */
    private long ctx = 0;

    /**
     * Null means the peer is unauthenticated, so getPeerCertificates and getPeerPrincipal throw
     * SSLPeerUnverifiedException until it is set.
     */
    private X509Certificate[] peerCerts = null;

    /**
     * When null, getLocalCertificates and getLocalPrincipal both return null.
     */
    private X509Certificate[] localCerts;

    /**
     * Set by invalidate and never cleared; isValid returns its negation.
     */
    private boolean invalidated = false;

    /**
     * Checked by getSessionContext only when a SecurityManager is installed.
     */
    private static final SSLPermission GET_SESSION_CONTEXT_PERMISSION
    = new SSLPermission("getSSLSessionContext");

    /**
     * The context may be null; the session is still built, and ctx keeps its default of 0.
     */
    DigtSSLSession(long sess, byte[] id,
        DigtSSLSessionContext context) {

        log.finer("ENTRY");

        this.context = context;
        this.sess = sess;
        if (context != null) {
            this.ctx = context.getCtx();
        }
        this.id = id;
        this.sessionData = new Hashtable();
        log.finer("sess=" + sess + " context=" + ctx + " id=" + id);
    }

    /**
     * Only the first non-null array is kept and later calls are ignored. Passing null leaves the
     * field unset, so a later call can still set it.
     */
    void setPeerCertificates(X509Certificate[] peerCerts) {
        log.finer("ENTRY");
        if (this.peerCerts == null) {
            this.peerCerts = peerCerts;
        }
    }

    // Javadoc description inherited from SSLSession
    public SSLSessionContext getSessionContext() {
        log.finer("ENTRY");
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(GET_SESSION_CONTEXT_PERMISSION);
        }
        return this.context;
    }

    // Javadoc description inherited from SSLSession
    public String getCipherSuite() {
        return "_anon_";
    }

    // Javadoc description inherited from SSLSession
    public String getProtocol() {
        log.finer("ENTRY");
        return null;
    }

    // Javadoc description inherited from SSLSession
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        log.finer("ENTRY");
        if (this.peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // Returns a shallow copy so callers cannot replace entries in the stored array.
        return peerCerts.clone();
    }

    // Javadoc description inherited from SSLSession
    public Certificate[] getLocalCertificates() {
        log.finer("ENTRY");
        return (localCerts != null ? localCerts.clone() : null);
    }

    // Javadoc description inherited from SSLSession
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
    throws SSLPeerUnverifiedException {
        log.finer("ENTRY");
        return nativeGetPeerCertificateChain();
    }

    // Javadoc description inherited from SSLSession
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        log.finer("ENTRY");
        if (this.peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The principal is the subject of the first certificate in the stored array.
        return peerCerts[0].getSubjectX500Principal();
    }

    // Javadoc description inherited from SSLSession
    public Principal getLocalPrincipal() {
        log.finer("ENTRY");
        return (localCerts != null ? localCerts[0].getSubjectX500Principal()
            : null);
    }

    // Javadoc description inherited from SSLSession
    public long getCreationTime() {
        // The native value is in seconds, so 42 becomes 42000 ms. DigtSSLSessionContext.flush
        // compares the last-accessed value against System.currentTimeMillis.
        log.finer("ENTRY");

        // Convert seconds to milliseconds
        return nativeGetCreationTime() * 1000;
    }

    // Javadoc description inherited from SSLSession
    public byte[] getId() {
        log.finer("ENTRY");
        return id;
    }

    // Javadoc description inherited from SSLSession
    public long getLastAccessedTime() {
        log.finer("ENTRY");

        // Convert seconds to milliseconds
        return nativeGetLastAccessedTime() * 1000;
    }

    // Javadoc description inherited from SSLSession
    public boolean isValid() {
        log.finer("ENTRY");
        return !invalidated;
    }

    // Javadoc description inherited from SSLSession
    public String getPeerHost() {
        log.finer("ENTRY");
        // Null until a value is stored under "host" with putValue; a non-String value there throws
        // ClassCastException.
        return (String)getValue("host");
    }

    // Javadoc description inherited from SSLSession
    public int getPeerPort() {
        log.finer("ENTRY");
        // The port value is a decimal String; without one the port is unknown, -1.
        String port = (String)getValue("port");
        // For example "8443" gives 8443, while a non-numeric string throws NumberFormatException.
        return port == null ? -1 : Integer.parseInt(port);
    }

    // Javadoc description inherited from SSLSession
    public int getPacketBufferSize() {
        log.finer("ENTRY");
        return 16665;
    }

    // Javadoc description inherited from SSLSession
    public int getApplicationBufferSize() {
        log.finer("ENTRY");
        return 16384;
    }

    // Javadoc description inherited from SSLSession
    public void invalidate() {
        log.finer("ENTRY");
        // The native call runs before the flag is set, so if it throws, isValid still returns
        // true. Once the flag is set, DigtSSLSessionContext.flush drops this session from its
        // hash.
        nativeInvalidate();
        this.invalidated = true;
    }

    // Javadoc description inherited from SSLSession
    public void putValue(String key, Object value) {
        log.finer("ENTRY");
        if ((key == null) || (value == null)) {
            throw new IllegalArgumentException
                ("Arguments can not be null.");
        }

        // Lookups depend on DigtSecureKey equality, so getValue and removeValue build the same
        // kind of key from the same string.
        DigtSecureKey digtKey = new DigtSecureKey(key);
        // The old value is unbound before the new one is bound. Putting the same listener twice
        // makes it get valueUnbound and then valueBound, and both events carry the plain string
        // key.
        Object old = sessionData.put(digtKey, value);
        if (old instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e =
                new SSLSessionBindingEvent(this, key);
            ((SSLSessionBindingListener)old).valueUnbound(e);
        }

        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e =
                new SSLSessionBindingEvent(this, key);
            ((SSLSessionBindingListener)value).valueBound(e);
        }
    }

    // Javadoc description inherited from SSLSession
    public Object getValue(String key) {
        log.finer("ENTRY");
        if (key == null) {
            throw new IllegalArgumentException
                ("argument can not be null");
        }

        DigtSecureKey digtKey = new DigtSecureKey(key);
        return sessionData.get(digtKey);
    }

    // Javadoc description inherited from SSLSession
    public void removeValue(String key) {
        log.finer("ENTRY");
        if (key == null) {
            throw new IllegalArgumentException
                ("Argument can not be null.");
        }

        DigtSecureKey digtKey = new DigtSecureKey(key);
        // A missing key returns null here, so no event is sent.
        Object old = sessionData.remove(digtKey);
        if (old instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e =
                new SSLSessionBindingEvent(this, key);
            ((SSLSessionBindingListener)old).valueUnbound(e);
        }
    }

    // Javadoc description inherited from SSLSession
    public String[] getValueNames() {
        log.finer("ENTRY");
        String[] names;
        Vector v = new Vector();
        // Only keys whose security context equals this current one are listed. Names stored under
        // other contexts stay hidden, and they are also skipped by finalize.
        Object securityContext = DigtSecureKey.getCurrentSecurityContext();

        for (Enumeration e = this.sessionData.keys(); e.hasMoreElements(); ) {
            DigtSecureKey key = (DigtSecureKey)e.nextElement();
            if (securityContext.equals(key.getSecurityContext())) {
                v.addElement(key.getAppKey());
            }
        }

        names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /**
     * Removes every value visible to the current security context, and each listener among them
     * gets valueUnbound.
     */
    public void finalize() {
        log.finer("ENTRY");
        String[] names = getValueNames();

        for (int i = 0; i < names.length; i++) {
            removeValue(names[i]);
        }
    }

    /**
     * Returns seconds; the Java callers scale the result to milliseconds.
     */
    private native long nativeGetCreationTime();

    private native long nativeGetLastAccessedTime();

    private synchronized native void nativeInvalidate();

    private native javax.security.cert.X509Certificate[] nativeGetPeerCertificateChain()
    throws SSLPeerUnverifiedException;

    /*
     * Load the native djcp20 library when the class is initialized.
     */
    static {
        // Runs once when the class is initialized. If the library cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("djcp20");
    }
}
