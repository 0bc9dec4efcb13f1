/*
 * Exchanges session keys through a native library loaded as "djcp20". The session key is exported
 * (wrapped) or imported (unwrapped) against a peer public key held in a key container. One of the
 * init overloads records the container string, taken from the private key's getX, and, depending
 * on the overload, the PIN settings. calculateAgreement then stores the peer public key, which
 * importSessionKey and exportSessionKey both require. Each of those two builds the same peer blob,
 * a 36-byte header patched from the peer key's Y length and its P1/P2 strings, followed by the raw
 * Y bytes, and passes it with the container to a native call. The native handles hProv and hKey
 * move between these fields and the GOSTSessionKey.
 */
package com.ixtator.trusted.crypto.agreement;

import org.bouncycastle.crypto.CipherParameters;
import com.ixtator.trusted.crypto.GOSTSessionKey;
import com.ixtator.trusted.crypto.params.GOST3410KeyGenParameterSpec;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410PublicKeyParameters;
import com.ixtator.trusted.jce.interfaces.GOST3410PrivateKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.logging.Logger;

public class GOSTDHAgreement {
	
	private static Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.agreement.com.digt.trusted.crypto.agreement");	
	/**
	 * Stays empty until an init overload runs; it is the only private-key reference passed to
	 * either native call.
	 */
	private String container="";
	/**
	 * Set only by init(CipherParameters): init(Key) clears it to null and init(Key,
	 * AlgorithmParameterSpec) leaves it as it was.
	 */
	private GOST3410PrivateKeyParameters parampv = null;
	private GOST3410PublicKeyParameters pubkeyrec = null;
	private String pincode;
	private boolean needpin = false;
	
	/**
	 * Filled by importSessionKey from the parsed session key before the native import runs.
	 */
	byte[] IV;
	byte[] mode;
	byte[] padding;
	/**
	 * Written only in exportSessionKey, from the session key; importSessionKey hands the current
	 * value to the key it returns, which is 0 until an export has run on this instance.
	 */
	long hProv = 0L;
	long hKey = 0L;
	
		
	static {
		// Runs once when the class initialises; if the library cannot be found, the
		// UnsatisfiedLinkError makes the class unusable.
		System.loadLibrary("djcp20");
	}
		
	private native byte [] CPexportSessionKey(String KEY_PATH,  byte[] publickey);
	/**
	 * Returns a native key handle, which importSessionKey keeps in hKey and copies onto the
	 * returned session key.
	 */
	private native long CPimportSessionKey(String KEY_PATH, byte[] publickey, byte[] receivedsessionkey);
	
	
	
	
	/**
	 * initialise the GOST key exchange.
	 *
	 * @param key - the private key parameters holding the container.
	 */
	public void init(
	    CipherParameters  key)
	{
		logger.finer("init");
		
		// Any other CipherParameters type throws ClassCastException here.
		GOST3410PrivateKeyParameters privateKey = (GOST3410PrivateKeyParameters) key;
		parampv =  privateKey;
		container =   privateKey.getX();
		pincode = privateKey.getPinCode();
		needpin = privateKey.isNeedPinCode();
	}
	
	public void init(Key key) {	
		
		logger.finer("init");
		
	    // Unlike the other overloads, this one leaves pincode and needpin untouched.
	    GOST3410PrivateKey gostKey = (GOST3410PrivateKey)key;
	    
	    parampv = null;
		container = gostKey.getX();  

	}  
	
	public void init(	    
		Key key,
		AlgorithmParameterSpec param)  {
		
		logger.finer("init");
		
		container = ((GOST3410PrivateKey)key).getX();
		// Throws ClassCastException unless the spec is a GOST3410KeyGenParameterSpec.
		GOST3410KeyGenParameterSpec spec = (GOST3410KeyGenParameterSpec) param;
		pincode = spec.getPinCode();
		needpin = spec.isNeedPinCode();
	}	  
	
	
	/**
	 * Stores the recipient's public key for later session key import/export.
	 * @return always null.
	 */
	public BigInteger calculateAgreement(
	    GOST3410PublicKeyParameters  open_key)
	{	
		logger.finer("calculateAgreement");		
		
		
		pubkeyrec =  open_key;
		
		return null;
	}	
	
	public CipherParameters getPrivateKeyParameters() {
		
		return parampv;

	}   
	
	public GOST3410PublicKeyParameters getPublicKeyParameters() {
		
		return pubkeyrec;

	}
    
    
    public String getContainer() {

		return container;
	}    
	
	/**
	 * Parses encodedSessionKey as a session key, builds the peer key blob and imports it into the
	 * container; returns null when P1 does not start with "1.2.643.2.2".
	 */
	public GOSTSessionKey importSessionKey(byte[] encodedSessionKey)
	{
		logger.finer("importSessionKey");		
		
		// Checked first, so no header is built and no native call is made until calculateAgreement
		// has stored a peer key.
		if(pubkeyrec == null) {
			
			throw new IllegalArgumentException("Error: not set calculateAgreement(pub).");
			
		}
		
		GOSTSessionKey sessionkey = new GOSTSessionKey(encodedSessionKey);
		

		GOST3410Parameters par = pubkeyrec.getParameters();
		String p1=par.getP1();
		String p2 = par.getP2();
		
		// Fixed 36-byte template. Bytes 4 and 13 depend on the Y length, bytes 18 to 35 are
		// written from P1 and P2 when the prefix matches, and all other bytes stay as given here.
		byte[] header = new byte[]{0x06,0x20,0x01,0x00,0x1e,0x2e,0x00,0x00,0x4d,0x41,0x47,0x31,0x00,0x04,0x00,0x00,0x30,0x12,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};


		
		// Only a Y of exactly 64 bytes changes bytes 4 and 13; any other length keeps the template
		// values.
		if (pubkeyrec.getY().length == 64){
			header[4]=0x23;
			header[13]=0x02;
		}
			
		
		// substring(0, 11) throws StringIndexOutOfBoundsException for a P1 shorter than 11
		// characters. compareTo returning 0 means the first 11 characters match exactly.
		if(p1.substring(0, 11).compareTo("1.2.643.2.2")==0){
			//P1
			header[18]=0x06;
			header[19]=0x07;
			header[20]=0x2a;
			header[21]=(byte)0x85;
			header[22]=0x03;
			header[23]=0x02;
			header[24]=0x02;
			
			
		
			// The suffix must be two digits, one separator, then one digit: "12.3" gives
			// header[25]=12 and header[26]=3. Shorter suffixes throw.
			String p1Suffix=p1.substring(12, p1.length());
			header[25] = (byte) ((((byte) p1Suffix.charAt(0)) - 48) * 10 + ((byte) p1Suffix.charAt(1)) - 48);  
			header[26] = (byte) (((byte) p1Suffix.charAt(3)) - 48);  
			
			//P2
			header[27]=0x06;
			header[28]=0x07;
			header[29]=0x2a;
			header[30]=(byte)0x85;
			header[31]=0x03;
			header[32]=0x02;
			header[33]=0x02;
			// P2's prefix is not compared; only its characters from index 12 are read, under the
			// same two-digits, separator, digit rule as P1.
			String p2Suffix=p2.substring(12, p2.length());			
			header[34] = (byte) ((((byte) p2Suffix.charAt(0)) - 48) * 10 + ((byte) p2Suffix.charAt(1)) - 48);  
			header[35] = (byte) (((byte) p2Suffix.charAt(3)) - 48);  
			
			// The header is followed directly by Y, so a 64-byte Y gives a 100-byte blob.
			byte[] yclient = new byte[pubkeyrec.getY().length+36];
			byte[] y = pubkeyrec.getY();
			
			int i=0;
			
			for (i=0; i!=header.length; i++){
				yclient[i] = header[i];
			}

			
			// Y is copied starting at offset 36, right after the header.
			for (i=36; i!=y.length+36; i++){
				yclient[i] = y[i-36];
			}					
			
			IV = sessionkey.getKP_IV();
			mode = sessionkey.getKP_MODE();
			padding = sessionkey.getKP_PADDING();
			
			// Passes the container, the peer blob and the session key's own blob; the handle
			// returned here is then stored on the session key.
			hKey = CPimportSessionKey(container, yclient, sessionkey.getkeyBlob());
			
			sessionkey.sethProv(hProv);
			sessionkey.sethKey(hKey);
			
			return sessionkey;

			
		}
		else{

			// When the prefix does not match, the method makes no native call and changes no
			// fields.
			return null;
		}

	}
 

	/**
	 * Builds the same header and peer blob as importSessionKey; the decimal constants below equal
	 * the hex ones used there.
	 */
	public byte[] exportSessionKey(GOSTSessionKey sessionkey)
	{
		logger.finer("exportSessionKey");		
		
		if(pubkeyrec == null) {
			
			throw new IllegalArgumentException("Error: not set calculateAgreement(pub).");
			
		}


		GOST3410Parameters par = pubkeyrec.getParameters();
		String p1=par.getP1();
		String p2 = par.getP2();
		
		byte[] header = new byte[]{0x06,0x20,0x01,0x00,0x1e,0x2e,0x00,0x00,0x4d,0x41,0x47,0x31,0x00,0x04,0x00,0x00,0x30,0x12,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};


		
		if (pubkeyrec.getY().length == 64){
			header[4]=35;
			header[13]=2;
		}
			
		
		if(p1.substring(0, 11).compareTo("1.2.643.2.2")==0){
			//P1
			header[18]=6;
			header[19]=7;
			header[20]=42;
			header[21]=(byte)0x85;
			header[22]=3;
			header[23]=2;
			header[24]=2;
			
			
		
			String p1Suffix=p1.substring(12, p1.length());
			header[25] = (byte) ((((byte) p1Suffix.charAt(0)) - 48) * 10 + ((byte) p1Suffix.charAt(1)) - 48);  
			header[26] = (byte) (((byte) p1Suffix.charAt(3)) - 48);  
			
			//P2
			header[27]=6;
			header[28]=7;
			header[29]=42;
			header[30]=(byte)0x85;
			header[31]=3;
			header[32]=2;
			header[33]=2;
			String p2Suffix=p2.substring(12, p2.length());			
			header[34] = (byte) ((((byte) p2Suffix.charAt(0)) - 48) * 10 + ((byte) p2Suffix.charAt(1)) - 48);  
			header[35] = (byte) (((byte) p2Suffix.charAt(3)) - 48);  
			
			byte[] yclient = new byte[pubkeyrec.getY().length+36];
			byte[] y = pubkeyrec.getY();
			
			int i=0;
			
			for (i=0; i!=header.length; i++){
				yclient[i] = header[i];
			}

			
			for (i=36; i!=y.length+36; i++){
				yclient[i] = y[i-36];
			}				

			
			// Both handles are copied from the session key into fields before the native export
			// runs.
			hProv = sessionkey.gethProv();
			hKey = sessionkey.gethKey();

			// The wrapped blob from the native call replaces the session key's blob, and only
			// afterwards is the encoding taken and returned.
			sessionkey.setkeyBlob( CPexportSessionKey(container, yclient) );
			
			
			return sessionkey.getEncoded();					

			
		}
		else{

			// A P1 without the expected prefix gives null, and the session key is left unchanged.
			return null;
			
		}

	}    

}
