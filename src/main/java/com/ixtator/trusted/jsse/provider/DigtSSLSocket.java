package com.ixtator.trusted.jsse.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class DigtSSLSocket extends SSLSocket {
  static {
    System.loadLibrary("djcp20");
  }

  // Address of context and SSL struct.
  private long ssl = 0;
  private long ctx = 0;
  // Socket in client mode?
  private boolean bClientMode = true;
  // Handshake done?
  private boolean bHandshakeDone = false;
  // Can session be created?
  private boolean bSessionCreation = true;
  // Authentication mode codes.
  static final int CLIENT_AUTH_NONE = 0;
  static final int CLIENT_AUTH_WANTED = 1;
  static final int CLIENT_AUTH_REQUIRED = 3;
  // Client authentication (for SSL server).
  private int serverAuthMode = CLIENT_AUTH_NONE;
  // SSL session context this SSL socket is a part of.
  private DigtSSLSessionContext sessContext = null;
  // SSL context this SSL socket is a part of.
  private DigtSSLContext sslContext = null;
  // SSL session associated with this socket.
  private SSLSession session = null;
  // SSL socket input stream.
  private InputStream in = null;
  // SSL socket output stream.
  private OutputStream out = null;
  // List of handshake completed listeners.
  private Vector listeners = null;
  // Underlying socket when this SSL socket is layered over an existing one.
  private Socket layeredSocket = null;
  // If layered socket is to be automatically closed when SSL socket is closed.
  private boolean layeredAutoClose = false;
  // Other fields.
  private int verifyDepth = 1;
  private String caCertFile = "";
  private String caCertPath = "";
  private String revocationCheck = "none";
  private String caRevocationFile = "";
  private String caRevocationPath = "";
  private String protocol = "ALL";
  private String[] enabledProtocols = {"TLSv1", "TLSv1.1", "TLSv1.2"};
  private String[] supportedProtocols = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
  private String[] enabledSuites = {"GOST2012-GOST89-GOST89", "GOST2001-GOST89-GOST89"};
  private String[] supportedSuites = {"GOST2012-GOST89-GOST89", "GOST2001-GOST89-GOST89"};
  // Host and port to connect to.
  protected java.net.InetAddress remoteHost = null;
  protected int remotePort = 0;
  private static final Logger log = Logger.getLogger("com.ixtator.trusted.jsse.provider.DigtSSLSocket");

  // Constructor.
  public DigtSSLSocket(Socket layeredSocket, String remoteHost, int remotePort, boolean layeredAutoClose, DigtSSLContext sslContext) throws IOException {
    this(sslContext, true);
    this.remoteHost = InetAddress.getByName(remoteHost);
    this.remotePort = remotePort;
    this.layeredSocket = layeredSocket;
    this.layeredAutoClose = layeredAutoClose;
  }

  // Create an SSL socket.
  public DigtSSLSocket(DigtSSLContext sslContext, boolean bClientMode) throws IOException {
    this.bClientMode = bClientMode;
    if (this.bClientMode) {
      if (sslContext == null) sslContext = DigtSSLContext.getDefaultContext();
      this.sslContext = sslContext;
      enabledSuites = this.sslContext.getCipherSuite();
      this.sessContext = (DigtSSLSessionContext)this.sslContext.engineGetClientSessionContext();
    } else {
      this.sessContext = (DigtSSLSessionContext)sslContext.engineGetServerSessionContext();
    }
    ctx = this.sessContext.getCtx();
    listeners = new Vector();
    nativeSetup();
  }

  public DigtSSLSocket(InetAddress address, int port, DigtSSLContext sslContext) throws IOException {
    this(address, port, null, 0, sslContext);
    log.finer("ENTRY 1");
  }

  public DigtSSLSocket(String host, int port, int clientPort, DigtSSLContext sslContext) throws IOException {
    this(InetAddress.getByName(host), port, null, clientPort, sslContext);
    log.finer("ENTRY 2");
  }

  public DigtSSLSocket(String host, int port, String clientHost, int clientPort, DigtSSLContext sslContext) throws IOException {
    this(host, port, InetAddress.getByName(clientHost), clientPort, sslContext);
    log.finer("ENTRY 3");
  }

  public DigtSSLSocket(String host, int port, InetAddress clientHost, int clientPort, DigtSSLContext sslContext) throws IOException {
    this(InetAddress.getByName(host), port, clientHost, clientPort, sslContext);
    log.finer("ENTRY 4");
  }

  public DigtSSLSocket(String host, int port, DigtSSLContext sslContext) throws UnknownHostException, IOException {
    this(InetAddress.getByName(host), port, sslContext);
    log.finer("ENTRY 5");
  }

  public DigtSSLSocket(InetAddress address, int port, InetAddress clientHost, int clientPort, DigtSSLContext sslContext) throws IOException {
      super(address, port, clientHost, clientPort);
      log.finer("ENTRY 6");
      remoteHost = address;
      remotePort = port;
      if (sslContext == null) sslContext = DigtSSLContext.getDefaultContext();
      this.sslContext = sslContext;
      enabledSuites = this.sslContext.getCipherSuite();
      this.sessContext = (DigtSSLSessionContext)this.sslContext.engineGetClientSessionContext();
      ctx = this.sessContext.getCtx();
      listeners = new Vector();
      nativeSetup();
  }

  // Initiate a handshake on this SSL socket.
  @Override
  public synchronized void startHandshake() throws IOException {
    log.log(Level.FINER, "ENTRY done={0} mode={1}",
        new Object[]{"" + bHandshakeDone, bClientMode ? "client" : "server"});
    if (!bHandshakeDone) {
      if (this.session == null && !bSessionCreation) {
        throw new IOException("Session creation is not enabled");
      }
      // Bind the socket
      nativeBind();
      // Connect if socket is in client mode.
      if (bClientMode){
        nativeConnect();
      } else {
        nativeAccept();
      }
      bHandshakeDone = true;
      // Complete initialization of the session.
      DigtSSLSession mySession = (DigtSSLSession) getSession();
      if (isConnected()) {
        mySession.putValue("host", getInetAddress().getHostAddress());
        mySession.putValue("port", String.valueOf(getPort()));
      } else {
        mySession.putValue("host", remoteHost.getHostAddress());
        mySession.putValue("port", String.valueOf(remotePort));
      }
      // Session creation could have failed; read the peer certificate only if it succeeded.
        if (mySession.isValid()) {
          try {
            CertificateFactory certFact = CertificateFactory.getInstance("X509");
            byte[] encodedCert = nativeGetPeerCertificate();
            if (encodedCert != null) {
              X509Certificate cert = (X509Certificate)certFact.generateCertificate(new ByteArrayInputStream(encodedCert));
              X509Certificate[] certChain = new X509Certificate[1];
              certChain[0] = cert;
              mySession.setPeerCertificates(certChain);
            }
          } catch (CertificateException ce) {
            throw new IOException("Invalid peer certificate");
          }
        }
    }
    notifyListeners();
  }

  // Notify listeners about handshake success.
  private void notifyListeners() {
    HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, getSession());
    ListIterator i = listeners.listIterator();
    while (i.hasNext()) {
      HandshakeCompletedListener l =
        (HandshakeCompletedListener) i.next();
      l.handshakeCompleted(event);
    }
  }

  // Report whether socket can create sessions.
  @Override
  public boolean getEnableSessionCreation() {
    log.finer("ENTRY");
    return bSessionCreation;
  }

  // Report whether socket needs client authentication.
  @Override
  public boolean getNeedClientAuth() {
    log.finer("ENTRY");
    return (serverAuthMode == CLIENT_AUTH_REQUIRED);
  }

  // Check whether socket is in client mode.
  @Override
  public boolean getUseClientMode() {
    return bClientMode;
  }

  // Report whether socket wants client authentication.
  @Override
  public boolean getWantClientAuth() {
    log.finer("ENTRY");
    return (serverAuthMode == CLIENT_AUTH_WANTED);
  }

  // Set whether session creation is allowed.
  @Override
  public void setEnableSessionCreation(boolean value) {
    log.finer("ENTRY");
    bSessionCreation = value;
  }

  // Set whether client authentication is needed.
  @Override
  public void setNeedClientAuth(boolean value) {
    log.log(Level.FINER, "{0}", "" + value);
    serverAuthMode = value ? CLIENT_AUTH_REQUIRED : CLIENT_AUTH_NONE;
  }

  // Set whether to use client mode in handshaking.
  @Override
  public void setUseClientMode(boolean value) {
    log.log(Level.FINER, "{0}", "" + value);
    bClientMode = value;
  }

  // Set whether client authentication is wanted.
  @Override
  public void setWantClientAuth(boolean value) {
    log.log(Level.FINER, "{0}", "" + value);
    serverAuthMode = value ? CLIENT_AUTH_WANTED : CLIENT_AUTH_NONE;
  }

  // Report which cipher suites are enabled for use on this SSL socket.
  @Override
  public String[] getEnabledCipherSuites() {
    log.finer("ENTRY");
    return enabledSuites;
  }

  // Report which protocols are enabled for use on this SSL socket.
  @Override
  public String[] getEnabledProtocols() {
    log.finer("ENTRY");
    return enabledProtocols;
  }

  // Report which cipher suites are available for use on this SSL socket.
  @Override
  public String[] getSupportedCipherSuites() {
    log.finer("ENTRY");
    return supportedSuites;
  }

  // Report which protocols are available for use on this SSL socket.
  @Override
  public String[] getSupportedProtocols() {
    log.finer("ENTRY");
    return supportedProtocols;
  }

  // Set the cipher suites for use on this SSL socket.
  // An empty list passes all supported suites to the native part.
  @Override
  public void setEnabledCipherSuites(String[] suites) {
    enabledSuites = suites;
    if (suites.length == 0) {
      suites = getSupportedCipherSuites();
    }
    String cipherList = suites[0];
    for (int i = 1; i < suites.length; i++) {
      cipherList = cipherList + ":" + suites[i];
    }
    try {
      nativeSetEnabledCipherSuites(cipherList);
    } catch (IOException e) {
      // Ignored.
    }
    log.finer("ENTRY");
  }

  // Set the protocols for use on this SSL socket.
  @Override
  public void setEnabledProtocols(String[] protocols) {
    enabledProtocols = protocols;
    log.finer("ENTRY");
  }

  // Add a listener for handshake completion event.
  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    log.finer("ENTRY");
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  // Remove a listener for handshake completion event.
  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    log.finer("ENTRY");
    listeners.remove(listener);
  }

  // Report (and if need be, create) current session of this SSL socket.
  @Override
  public SSLSession getSession() {
      log.finer("ENTRY");
      synchronized (this) {
      if (session == null) {
        if (!bHandshakeDone) {
            try {
            startHandshake();
            } catch (IOException ioe) {
            session = new DigtSSLSession(0, null, null);
            session.invalidate();
            return session;
          }
        }
          // First try to look up session in the cache.
          long sessionCtx = nativeGetSession();
          byte[] id = nativeGetId(sessionCtx);
          session = sessContext.getSession(id);
        // If not found in the cache, create a brand new session.
          if (session == null) {
          session = new DigtSSLSession(sessionCtx, id, sessContext);
          try {
            sessContext.addSession(session);
            } catch (SSLException se) {
                  // Ignore.
          }
        }
        }
      return session;
    }
  }

  // Return socket input stream.
  @Override
  public InputStream getInputStream() throws IOException {
    log.finer("ENTRY");
    if (!bHandshakeDone) startHandshake();
    synchronized(this) {
      if (in == null) {
        in = new DigtSSLSocketInputStream(ssl);
      }
    }
    return in;
  }

  // Return socket output stream.
  @Override
  public OutputStream getOutputStream() throws IOException {
    log.finer("ENTRY");
    if (!bHandshakeDone) startHandshake();
    synchronized(this) {
      if (out == null) {
        out = new DigtSSLSocketOutputStream(ssl);
      }
    }
    return out;
  }

  // Close SSL socket.
  @Override
  public synchronized void close() throws IOException {
    log.finer("ENTRY");
    if (layeredSocket != null && layeredAutoClose){
      layeredSocket.close();
      layeredSocket = null;
    }
    if (0 != ssl) {
      nativeClose();
    }
    super.close();
  }

  void setVerifyDepth(int verifyDepth) {
    this.verifyDepth = verifyDepth;
  }

  void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  void setCACertFile(String caCertFile) {
    log.finer("ENTRY");
    this.caCertFile = caCertFile;
    try {
      nativeSetCACertFile(caCertFile);
    } catch (IOException ioe) {
      // Ignored.
    }
  }

  void setCACertPath(String caCertPath) {
    log.finer("ENTRY");
    this.caCertPath = caCertPath;
    try {
      nativeSetCACertPath(caCertPath);
    } catch (IOException ioe) {
      // Ignored.
    }
  }

  void setRevocationCheck(String revocationCheck) {
    this.revocationCheck = revocationCheck;
  }

  void setCARevocationFile(String caRevocationFile) throws IOException {
    log.finer("ENTRY");
    this.caRevocationFile = caRevocationFile;
    nativeSetCARevocationFile(caRevocationFile);
  }

  void setCARevocationPath(String caRevocationPath) throws IOException {
    log.finer("ENTRY");
    this.caRevocationPath = caRevocationPath;
    nativeSetCARevocationPath(caRevocationPath);
  }

  void setServerAuthMode(int serverAuthenticationMode) {
    this.serverAuthMode = serverAuthenticationMode;
  }
  // Native methods that do real work.
  private native void nativeSetup() throws IOException;
  private native void nativeSetEnabledCipherSuites(String cipherSuites) throws IOException;
  private native void nativeSetCACertFile(String caCertFileName) throws IOException;
  private native void nativeSetCACertPath(String caCertPath) throws IOException;
  private native void nativeSetCARevocationFile(String caRevocationFile) throws IOException;
  private native void nativeSetCARevocationPath(String caRevocationPath) throws IOException;
  private native void nativeBind() throws IOException;
  private native void nativeClose();
  private native void nativeConnect() throws IOException;
  private native void nativeAccept() throws IOException;
  private native byte[] nativeGetPeerCertificate();
  private native long nativeGetSession();
  private native byte[] nativeGetId(long sessionCtx);
}
