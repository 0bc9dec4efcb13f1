package com.ixtator.trusted.jsse.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;

public final class DigtSSLServerSocket extends SSLServerSocket {

  /** Logger to use. */
  private static final Logger log = Logger.getLogger(
    "com.ixtator.trusted.jsse.provider.DigtSSLServerSocket");
  private DigtSSLContext context = null;
  private boolean bClientMode = false;
  private boolean bSessionCreation = true;
  private int serverAuthMode = DigtSSLSocket.CLIENT_AUTH_NONE;
  private String[] enabledProtocols = { "TLSv1", "TLSv1.1", "TLSv1.2"};
  private String[] supportedProtocols = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
  private String[] enabledSuites = {"GOST2012-GOST89-GOST89","GOST2001-GOST89-GOST89"};
  private String[] supportedSuites = {"GOST2012-GOST89-GOST89","GOST2001-GOST89-GOST89"};
 /**
  * Create a socket that listens on port 0. This uses a default wait queue
  * size of 50.
  *
  * @param digtContext session context
  * @throws IOException if an error occurs
  */
  public DigtSSLServerSocket(DigtSSLContext digtContext) throws IOException {
    this(0, digtContext);
  }

 /**
  * Create server socket on the given port. This uses a default wait queue
  * size of 50.
  *
  * @param port server port.
  * @param digtContext session context
  * @throws IOException if an error occurs
  */
  public DigtSSLServerSocket(int port, DigtSSLContext digtContext) throws IOException {
    this(port, 50, digtContext);
  }

 /**
  * Create server socket on the given port.
  *
  * @param port server port.
  * @param backlog wait queue size.
  * @param digtContext session context
  * @throws IOException if an error occurs
  */
  public DigtSSLServerSocket(int port, int backlog, DigtSSLContext digtContext) throws IOException {
    this(port, backlog, null, digtContext);
  }

 /**
  * Create server socket on the given port.
  *
  * @param port server port.
  * @param backlog wait queue size.
  * @param address incoming address.
  * @param digtContext session context
  * @throws IOException if an error occurs
  */
  public DigtSSLServerSocket(int port, int backlog, InetAddress address, DigtSSLContext digtContext) throws IOException {
    super(port, backlog, address);
    if (digtContext == null) {
      throw new IllegalArgumentException("Session context is null.");
    }
    this.context = digtContext;
  }

 /**
  * accept socket creating ssl handshake.
  *
  * @return socket.
  * @throws IOException if an error occurs
  */
  @Override
  public Socket accept() throws IOException {
    DigtSSLSocket retval = new DigtSSLSocket(context, false);
    super.implAccept(retval);
    
    try {
      retval.setUseClientMode(false);
      retval.setServerAuthMode(serverAuthMode);
      retval.setEnableSessionCreation(getEnableSessionCreation());
      retval.setEnabledCipherSuites(getEnabledCipherSuites());
      retval.setEnabledProtocols(getEnabledProtocols());
        
      retval.setVerifyDepth(context.getVerifyDepth());
      retval.setProtocol(context.getProtocol());
      retval.setCACertFile(context.getCACertFile());
      retval.setCACertPath(context.getCACertPath());
      retval.setRevocationCheck(context.getRevocationCheck());
      retval.setCARevocationFile(context.getCARevocationFile());
      retval.setCARevocationPath(context.getCARevocationPath());
    
    
      retval.startHandshake();
    } catch (IOException e) {
      // An accepted connection that cannot be set up or fails its handshake is closed.
      retval.close();
      throw e;
    }
    return retval;
  }

  @Override
  public boolean getUseClientMode(){ return bClientMode;}

  @Override
  public String[] getEnabledCipherSuites(){
    enabledSuites = context.getServerCipherSuite();    
    return enabledSuites;
  }

  @Override
  public void setEnabledCipherSuites(String [] suites){
    enabledSuites = suites;
  }

  @Override
  public String[] getSupportedCipherSuites(){
    return supportedSuites;  
  }


  @Override
  public String[] getSupportedProtocols(){
    return supportedProtocols;
  }

  @Override
  public String[] getEnabledProtocols(){
    return enabledProtocols;
  }
  
  @Override
  public void setEnabledProtocols(String[] protocols){
    enabledProtocols = protocols;
  }

  @Override
  public void setNeedClientAuth(boolean need) {
      log.finer("ENTRY");
      if(need){
        serverAuthMode = DigtSSLSocket.CLIENT_AUTH_REQUIRED;
      } else 
        serverAuthMode = DigtSSLSocket.CLIENT_AUTH_NONE;
  }

  @Override
  public boolean getNeedClientAuth() {
      if(serverAuthMode == DigtSSLSocket.CLIENT_AUTH_REQUIRED) return true;
      return false;
  }

  @Override
  public void setWantClientAuth(boolean want) {
      log.finer("ENTRY");
      if(want){
        serverAuthMode = DigtSSLSocket.CLIENT_AUTH_WANTED;
      } else 
        serverAuthMode = DigtSSLSocket.CLIENT_AUTH_NONE;
  }

  @Override
  public boolean getWantClientAuth() {
    if (serverAuthMode == DigtSSLSocket.CLIENT_AUTH_WANTED) return true;
    return false;
  }

  @Override
  public void setUseClientMode(boolean mode){
      bClientMode =  mode;
  }
  
  @Override
  public void setEnableSessionCreation(boolean session){
    bSessionCreation = session;
  }
  
  @Override
  public boolean getEnableSessionCreation(){
    return bSessionCreation;
  }
}
