package com.ixtator.trusted.jsse.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSL server socket factory.
 *
 */
public final class DigtServerSocketFactory extends SSLServerSocketFactory {
  private static Logger log = Logger.getLogger("com.ixtator.trusted.jsse.provider.DigtServerSocketFactory");
  // Our SSL context.
  private DigtSSLContext sslContext = null;

  // Create an SSL server socket factory with default parameters.
  public DigtServerSocketFactory() {
    sslContext = DigtSSLContext.getDefaultContext();
  }

  DigtServerSocketFactory(DigtSSLContext sslContext) {
    this.sslContext = sslContext;
  }

  // Report which cipher suites are enabled by default.
  @Override
  public String[] getDefaultCipherSuites() {
    return new String[0];
  }

  // Report which cipher suites are supported by the SSL engine.
  @Override
  public String[] getSupportedCipherSuites() {
    return new String[0];
  }

  // Create an SSL Server Socket.
  @Override
  public ServerSocket createServerSocket() throws IOException {
    log.finer("ENTRY 0");
    return new DigtSSLServerSocket(0, sslContext);
  }

  // Create an SSL server socket on the specified port.
  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    log.finer("ENTRY 1");
    return new DigtSSLServerSocket(port, sslContext);
  }

  // Create an SSL server socket with the specified
  // number of queued connection indications.
  @Override
  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    log.finer("ENTRY 2");
    return new DigtSSLServerSocket(port, backlog, sslContext);
  }

  // Create an SSL server socket with the specified number
  // of queued connection indications and the specified
  // InetAddress to bind to.
  @Override
  public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
    log.finer("ENTRY 3");
    return new DigtSSLServerSocket(port, backlog, bindAddress, sslContext);
  }
}
