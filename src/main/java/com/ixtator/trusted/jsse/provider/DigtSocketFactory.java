/*
 * Makes client sockets of type DigtSSLSocket. Each createSocket variant builds the socket over the
 * factory's DigtSSLContext and enables TLSv1 to TLSv1.2 on it. It then reads the socket's enabled
 * suites into defaultSuites and sets that same list back on the socket. The suite lists start as
 * the two GOST suites, and defaultSuites is the only field the calls change.
 */
package com.ixtator.trusted.jsse.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

// SSL socket factory.

public final class DigtSocketFactory extends SSLSocketFactory {
  private static final Logger log = Logger.getLogger("com.ixtator.trusted.jsse.provider.DigtSocketFactory");
  /**
   * Set only through the package constructor; the public constructor leaves it null, and the
   * sockets are then built with that null context.
   */
  private DigtSSLContext sslContext = null;
  /**
   * Applied to every socket before its suites are read.
   */
  private String[] enabledProtocols = {"TLSv1", "TLSv1.1", "TLSv1.2"};
  /**
   * Starts as the two GOST suites and is replaced on every createSocket by the new socket's
   * enabled list, so getDefaultCipherSuites reports what the last socket had; the array itself is
   * returned, not a copy.
   */
  private String[] defaultSuites = {"GOST2012-GOST89-GOST89", "GOST2001-GOST89-GOST89"};
  private String[] supportedSuites = {"GOST2012-GOST89-GOST89", "GOST2001-GOST89-GOST89"};

  // Constructor that creates a factory with default configuration.
  public DigtSocketFactory() {
    log.finer("ENTRY");
  }

  /**
   * Package-private, and the only way to give the factory a context.
   */
  DigtSocketFactory(DigtSSLContext sslContext) {
    this.sslContext = sslContext;
  }

  // Report cipher suites that are enabled by default.
  @Override
  public String[] getDefaultCipherSuites() {
    log.finer("ENTRY");
    return defaultSuites;
  }

  // Return supported cipher suites.
  @Override
  public String[] getSupportedCipherSuites() {
    log.finer("ENTRY");
    return supportedSuites;
  }

// Create an unconnected client SSL socket, with no host,
//  no port, and default settings.
  @Override
  public Socket createSocket() throws IOException {
    log.finer("ENTRY 0");
    DigtSSLSocket socket = new DigtSSLSocket(sslContext, true);
    socket.setEnabledProtocols(enabledProtocols);
    // The socket's list is taken after protocols are set and is written both into the factory and
    // back to the socket, so the socket keeps the suites it already had.
    defaultSuites = socket.getEnabledCipherSuites();
    socket.setEnabledCipherSuites(defaultSuites);
    return socket;
  }

// Create a client SSL socket by layering over an existing socket.
  @Override
  public Socket
    createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    log.finer("ENTRY 1");
    // Layers the TLS socket over the socket s that is passed in; autoClose is passed on unchanged.
    DigtSSLSocket socket = new DigtSSLSocket(s, host, port, autoClose, sslContext);
    socket.setEnabledProtocols(enabledProtocols);
    defaultSuites = socket.getEnabledCipherSuites();
    socket.setEnabledCipherSuites(defaultSuites);
    return socket;
  }

// Create a client SSL Socket.
  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    log.finer("ENTRY 2");
      DigtSSLSocket socket = new DigtSSLSocket(host, port, sslContext);
      socket.setEnabledProtocols(enabledProtocols);
      defaultSuites = socket.getEnabledCipherSuites();
      socket.setEnabledCipherSuites(defaultSuites);
      return socket;
  }

// Create a client SSL Socket.
  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    log.finer("ENTRY 3");
      DigtSSLSocket socket = new DigtSSLSocket(address, port, sslContext);
      socket.setEnabledProtocols(enabledProtocols);
      defaultSuites = socket.getEnabledCipherSuites();
      socket.setEnabledCipherSuites(defaultSuites);
      return socket;
  }

// Create a client SSL Socket.
  @Override
  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
    log.finer("ENTRY 4");
      DigtSSLSocket socket = new DigtSSLSocket(host,port,clientHost,clientPort, sslContext);
      socket.setEnabledProtocols(enabledProtocols);
      defaultSuites = socket.getEnabledCipherSuites();
      socket.setEnabledCipherSuites(defaultSuites);
      return socket;
  }

// Create a client SSL Socket.
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress clientHost, int clientPort) throws IOException {
    log.finer("ENTRY 5");
      DigtSSLSocket socket = new DigtSSLSocket(address,port,clientHost,clientPort, sslContext);
      socket.setEnabledProtocols(enabledProtocols);
      defaultSuites = socket.getEnabledCipherSuites();
      socket.setEnabledCipherSuites(defaultSuites);
      return socket;
  }
}
