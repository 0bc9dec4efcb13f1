package com.ixtator.trusted.jsse.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory creating GOST TLS sockets bound to an SSL Context.
 */
public final class DigtSocketFactory extends SSLSocketFactory {
  //{{{ Variables
  static private final Logger log = Logger.getLogger(DigtSocketFactory.class.getName());
  
  /** associated SSL Context */
  private DigtSSLContext       sslContext     = null;
  /** default enabled protocols */
  private String[]           enabledProtocols;
  /** supported and defaultSuites cipher suite names */
  private String[]           defaultSuites;
  private String[]           supportedSuites;
  //}}}

  //{{{ constructor
  public DigtSocketFactory()
  {
   log.finer("ENTRY");
   // This constructor leaves sslContext null, so every socket it creates is given a null context.
   this.enabledProtocols = new String[] {"GostTLS"};
   this.defaultSuites = new String[] {"CPDH-aGOST-eGOST-dGOST-81", "CPDH-aGOST-eGOST-dGOST-31"};
   // Default and supported lists hold the same names but are separate arrays, so changing one
   // never alters the other.
   this.supportedSuites = new String[] {"CPDH-aGOST-eGOST-dGOST-81", "CPDH-aGOST-eGOST-dGOST-31"}; 
  }

  /**
   * Associate this socket factory with an SSL Context.
   */
  DigtSocketFactory(DigtSSLContext context) {
    sslContext = context;
    // These arrays are rebuilt for each factory, so factories never share suite or protocol
    // arrays.
    this.enabledProtocols = new String[] {"GostTLS"};
    this.defaultSuites = new String[] {"CPDH-aGOST-eGOST-dGOST-81", "CPDH-aGOST-eGOST-dGOST-31"};
    this.supportedSuites = new String[] {"CPDH-aGOST-eGOST-dGOST-81", "CPDH-aGOST-eGOST-dGOST-31"};
  }
  
  /**
   * Return the list of cipher suites enabled by default.
   * @return the default cipher suite names
   */
  public String[] getDefaultCipherSuites() {
    log.finer("ENTRY");
    // The field itself is returned, not a copy, so changing its elements changes the suites
    // enabled on sockets created afterwards.
    return this.defaultSuites;
  }

  /**
   * Return the list of cipher suites which are supported. 
   * @return the supported cipher suite names
   */
  public String[] getSupportedCipherSuites() {
    log.finer("ENTRY");
    // The field itself is returned, not a copy, so changing its elements changes what later
    // callers read.
    return this.supportedSuites;
  }
  //}}}

  //{{{ createSocket()
  /**
   * Create a new unconnected socket.
   */
  @Override
  public Socket createSocket() throws IOException {
    log.finer("ENTRY 0");
    DigtSSLSocket dssl = new DigtSSLSocket(sslContext, true);
    // Every factory method applies the same protocols and default suites, not the supported list,
    // so all sockets start with identical settings.
    dssl.setEnabledProtocols(enabledProtocols);
    dssl.setEnabledCipherSuites(defaultSuites);
    return dssl;
  }

  /**
   * Create a new socket layered over an existing socket.
   */
  @Override
  public Socket createSocket(
    Socket s,
    String host,
    int port,
    boolean autoClose)
    throws IOException
  {
    log.finer("ENTRY 1");
    // Ownership of the underlying socket on close follows autoClose, which is passed through
    // unchanged.
    DigtSSLSocket dssl = new DigtSSLSocket(s, host, port, autoClose, sslContext);
    dssl.setEnabledProtocols(enabledProtocols);
    dssl.setEnabledCipherSuites(defaultSuites);
    return dssl;
  }
  //}}}
  
  //{{{ End-user socket factory methods

  /**
   * Create a new end-user socket.
   */
  @Override
  public Socket createSocket(String host, int port) throws IOException,
  UnknownHostException {
    log.finer("ENTRY 2");
    DigtSSLSocket dssl = new DigtSSLSocket(host, port, sslContext);
    dssl.setEnabledProtocols(enabledProtocols);
    dssl.setEnabledCipherSuites(defaultSuites);
    return dssl;
  }

  /**
   * Create a new end-user socket.
   */
  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    log.finer("ENTRY 3");
    DigtSSLSocket dssl = new DigtSSLSocket(address, port, sslContext);
    dssl.setEnabledProtocols(enabledProtocols);
    dssl.setEnabledCipherSuites(defaultSuites);
    return dssl;
  }

  /**
   * Create a new end-user socket.
   */
  @Override
  public Socket createSocket(String host, int port, InetAddress localHost,
      int localPort) throws IOException, UnknownHostException {
    log.finer("ENTRY 4");
    DigtSSLSocket dssl = new DigtSSLSocket(host, port, localHost, localPort, sslContext);
    dssl.setEnabledProtocols(enabledProtocols);
    dssl.setEnabledCipherSuites(defaultSuites);
    return dssl;
  }

  /**
   * Create a new end-user socket.
   */
  @Override
  public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort) throws IOException {
    log.finer("ENTRY 5");
    DigtSSLSocket dssl = new DigtSSLSocket(address, port, localAddress, localPort, sslContext);
    dssl.setEnabledProtocols(enabledProtocols);
    dssl.setEnabledCipherSuites(defaultSuites);
    return dssl;
  }

  //}}}
}
