/*
 * SSL context provider that registers DIGTProvider when the class loads and takes its settings
 * from system properties. getDefaultContext reads the properties under doPrivileged and turns them
 * into protocol, cipher suite, CA, revocation and verify-depth settings. It also builds client and
 * server session caches with optional certificate identities and stores the result in a static
 * field. Server socket factories are built from that shared context, and DigtSSLServerSocket reads
 * its getters to configure each accepted socket.
 */
package com.ixtator.trusted.jsse.provider;

import com.ixtator.trusted.jce.provider.DIGTProvider;

import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class DigtSSLContext extends SSLContextSpi {

  /** Logger to use. */
  private static final Logger log = Logger.getLogger(
    "com.ixtator.trusted.jsse.provider.DigtSSLContext");

  static {
      // Runs once at class load, so the provider is registered before any context is used;
      // addProvider leaves the list unchanged if a provider with the same name is already
      // installed.
      Security.addProvider(new DIGTProvider());
  }

  /**
   * Assigned only at the end of a successful getDefaultContext call; a failed call leaves the
   * previous value, so a later call tries again.
   */
  private static DigtSSLContext defaultContext = null;

  /**
   * Assigned only in getDefaultContext, so on any other instance the session-context getters
   * return null.
   */
  private DigtSSLSessionContext clientCache = null;
  private DigtSSLSessionContext serverCache = null;
  
  /**
   * These defaults match the starting values in getDefaultContext, so a context made without it
   * reports depth 1, protocol ALL, revocation check none and the two GOST suites.
   */
  private int verifyDepth = 1;
  private String protocol = "ALL";
  private String caCertFile = "";
  private String caCertPath = "";
  private String caRevocationFile = "";
  private String caRevocationPath = "";
  private String revocationCheck = "none";
  private String[] cipherSuite = {"GOST2012-GOST89-GOST89","GOST2001-GOST89-GOST89"};
  /**
   * Starts as the same array object as cipherSuite; getDefaultContext assigns both anew.
   */
  private String[] serverCipherSuite = cipherSuite;
  
  
  KeyStore keyStore = null;
  
  @Override
  protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
    throws KeyManagementException {
    // Key managers, trust managers and the random source are not stored; settings come only from
    // getDefaultContext.
    log.finer("engineInit entry");
  }
  
  /**
   * Create socket factory.
   *
   * @return instantiated socket factory.
   */

  @Override
  protected SSLSocketFactory engineGetSocketFactory() {
    log.finer("engineGetSocketFactory entry");
    // Each call creates a new client factory and passes it null rather than a context.
    return new DigtSocketFactory(null);
  }
 
   /**
   * Create server socket factory.
   *
   * @return instantiated server socket factory.
   */
  @Override
  protected SSLServerSocketFactory engineGetServerSocketFactory() {
    log.finer("engineGetServerSocketFactory entry");
    if (defaultContext == null) getDefaultContext();
    return new DigtServerSocketFactory(defaultContext);
  }
  
  /**
   * SSL engines are not supported.
   *
   * @return always null.
   */
  @Override
  @SuppressWarnings("rawtypes")
  protected SSLEngine engineCreateSSLEngine() {
    log.finer("engineCreateSSLEngine entry");
    return null;
  }

  /**
   * Like the no-argument form, this ignores the peer host and port and returns null.
   */
  @Override
  @SuppressWarnings("rawtypes")
  protected SSLEngine engineCreateSSLEngine(String peerHost, int peerPort) {
    log.finer("engineCreateSSLEngine entry");
    return null;
  }

  @Override
  protected SSLSessionContext engineGetServerSessionContext() {
    log.finer("engineGetServerSessionContext entry");
    return serverCache;
  }

  @Override
  protected SSLSessionContext engineGetClientSessionContext() {
    log.finer("engineGetClientSessionContext entry");
    return clientCache;
  }
  
  private void setKeyStore(KeyStore KS){
        keyStore = KS;
  }  

  KeyStore getKeyStore(){
        return keyStore;
  }

  /**
   * Synchronized on the class so only one thread builds and publishes a context at a time; any
   * exception while configuring is logged at severe and rethrown as a RuntimeException, leaving
   * defaultContext unchanged.
   */
  static synchronized DigtSSLContext getDefaultContext() {
    DigtSSLContext context = new DigtSSLContext();
    log.finer("getDefaultContext entry");

    try {
      // Filled inside the privileged action and read afterwards; every key gets a default of
      // empty, "1" or "none", so the length checks below never meet a missing entry.
      final HashMap<String,String> props = new HashMap<String,String>();
      //get configuration properties

      // set props with "reasonable default" values
      // these will be used by the code outside doPrivileged as well
      AccessController.doPrivileged(
              new PrivilegedExceptionAction<Object>() {
          public Object run() throws Exception {
              props.put("certFile",
                      System.getProperty("com.ixtator.trusted.jsse.certFile",
                              ""));

              props.put("serverCertFile",
                      System.getProperty("com.ixtator.trusted.jsse.server.certFile",
                              ""));

              props.put("keyFile",
                      System.getProperty("com.ixtator.trusted.jsse.keyFile",
                              ""));

              props.put("serverKeyFile",
                      System.getProperty("com.ixtator.trusted.jsse.server.keyFile",
                              ""));


              props.put("keyPasswd",
                      System.getProperty("com.ixtator.trusted.jsse.keyPasswd",
                              ""));

              props.put("serverKeyPasswd",
                      System.getProperty("com.ixtator.trusted.jsse.server.keyPasswd",
                              ""));

              props.put("verifyDepth",
                      System.getProperty("com.ixtator.trusted.jsse.server.verifyDepth",
                              "1"));


              props.put("serverProtocol",
                      System.getProperty("com.ixtator.trusted.jsse.server.protocol",
                              ""));

              
              props.put("protocol",
                      System.getProperty("com.ixtator.trusted.jsse.protocol",
                              ""));

              props.put("caCertFile",
                      System.getProperty("com.ixtator.trusted.jsse.server.caCertFile",
                              ""));

 	      props.put("caCertPath",
                      System.getProperty("com.ixtator.trusted.jsse.server.caCertPath",
                              ""));

	      props.put("caRevocationFile",
                      System.getProperty("com.ixtator.trusted.jsse.server.caRevocationFile",
                              ""));

              props.put("caRevocationPath",
                      System.getProperty("com.ixtator.trusted.jsse.server.caRevocationPath",
                              ""));

	      props.put("revocationCheck",
                      System.getProperty("com.ixtator.trusted.jsse.server.revocationCheck",
                              "none"));


	      props.put("cipherSuite",
                      System.getProperty("com.ixtator.trusted.jsse.cipherSuite",""));
	    
	      props.put("serverCipherSuite",
                      System.getProperty("com.ixtator.trusted.jsse.server.cipherSuite",""));

              
              
              
              return null;
          }
      });
      String certCliName = props.get("certFile");
      String certSrvName = props.get("serverCertFile");
      String keyCliName = props.get("keyFile");
      String keySrvName = props.get("serverKeyFile");
      String keyCliPass = props.get("keyPasswd");
      String keySrvPass = props.get("serverKeyPasswd");
      String protCli =    props.get("protocol");
      String protSrv =    props.get("serverProtocol");
      String caCertFile = props.get("caCertFile");
      String caCertPath = props.get("caCertPath");
      String caRevocationFile = props.get("caRevocationFile");
      String caRevocationPath = props.get("caRevocationPath");
      String revocationCheck = props.get("revocationCheck");
      String cipherSuiteClient = props.get("cipherSuite");
      String cipherSuiteServer = props.get("serverCipherSuite");
      

      
      // These local starting values mirror the field defaults and are kept when the matching
      // property is empty.
      int verifyDepth = 1;
      
      String protocol = "ALL";
      String[] cipherSuite = {"GOST2012-GOST89-GOST89","GOST2001-GOST89-GOST89"};

      
      try {
          // A missing or non-numeric value such as "abc" is swallowed here and leaves the depth at
          // 1.
          verifyDepth = Integer.parseInt(props.get("verifyDepth"));
      } catch (Exception ex) {
        
      }

      
      // create the default context
      context = new DigtSSLContext();

      // configure the new context the the final result
      
      if(protCli.length() > 0){
	try {
          protocol = props.get("protocol");
	} catch (Exception ex) {
	 
  	}
	context.protocol = protocol;
      }

      // Checked after the client protocol, so when both are set the server value wins, both in
      // context.protocol and in the local protocol used below.
      if(protSrv.length() > 0){
	try {
          protocol = props.get("serverProtocol");
	} catch (Exception ex) {
	 
  	}
	context.protocol = protocol;
      }

      if(cipherSuiteClient.length() > 0){
	try {
          cipherSuite = cipherSuiteClient.split(":");
	} catch (Exception ex) {
	 
  	}
      }

      // Runs after the client split, so a non-empty server list replaces the client list in the
      // local cipherSuite; suites are separated by colons.
      if(cipherSuiteServer.length() > 0){
	try {
          cipherSuite = cipherSuiteServer.split(":");
	} catch (Exception ex) {
	 
  	}
      }
      
      
      
      // A protocol or suite list set for one side alone serves both; one set for the client stays the client's.
      context.clientCache = new DigtSSLSessionContext(0, protCli.length() > 0 ? protCli : protocol);
      // Example: protocol TLSv1 alone gives both caches TLSv1, and server protocol TLSv1.2 alone
      // gives both TLSv1.2. With both set, the client cache gets TLSv1 while the server cache and
      // context.protocol get TLSv1.2; with neither set, both get ALL.
      context.serverCache = new DigtSSLSessionContext(1, protocol);
      context.verifyDepth = verifyDepth;
      context.caCertFile = caCertFile;
      context.caCertPath = caCertPath;
      context.revocationCheck = revocationCheck;
      context.caRevocationFile = caRevocationFile;
      context.caRevocationPath = caRevocationPath; 
      // Example: client "A:B" alone gives both sides [A, B], and server "C" alone gives both [C].
      // Client "A" with server "C" gives the client [A] and the server [C]; with neither set, both
      // keep the two GOST defaults.
      context.cipherSuite = cipherSuiteClient.length() > 0 ? cipherSuiteClient.split(":") : cipherSuite;
      context.serverCipherSuite = cipherSuite;

      // An identity is set only when a certificate file is named, for the client here and the
      // server below; the key file and password are passed as read, even when empty.
      if(certCliName.length() > 0) {
	  log.finer("Client certificate used:" + certCliName);
          context.clientCache.setIdentity(certCliName, keyCliName, keyCliPass);        
      }

      if(certSrvName.length() > 0) {

	  log.finer("Server certificate used:" + certSrvName);

	  context.serverCache.setIdentity(certSrvName, keySrvName, keySrvPass);        

      }
    } catch (Exception ex) {
      log.severe(ex.getMessage());
      // Wrapping the failure as unchecked lets callers such as engineGetServerSocketFactory, which
      // declare no checked exceptions, pass it on.
      throw new RuntimeException(ex);
    }
    defaultContext = context;
    return context;
  }
    
    /**
     * These getters are package-visible; DigtSSLServerSocket.accept copies their values onto each
     * accepted socket.
     */
    int getVerifyDepth(){
	return verifyDepth;
    }
    
    String getProtocol(){
	return protocol;
    }
    
    String getCACertFile(){ 
	return caCertFile;    
    }

    String getCACertPath(){ 
	return caCertPath;    
    }

    String getRevocationCheck(){
        return revocationCheck;
    }

    String getCARevocationFile(){
        return caRevocationFile;
    }
    
    String getCARevocationPath(){
        return caRevocationPath;
    }
    
    String[] getCipherSuite(){
	return cipherSuite;
    }

    /**
     * Read by DigtSSLServerSocket.getEnabledCipherSuites, which overwrites its own enabled list
     * with this array on every call.
     */
    String[] getServerCipherSuite(){
	return serverCipherSuite;
    }
    
}
