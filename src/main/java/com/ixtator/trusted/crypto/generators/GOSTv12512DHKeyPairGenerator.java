/*
 * Builds a GOST 2012 512-bit Diffie-Hellman key pair through a native call. init must run first to
 * store the container, PIN and PIN flag. generateKeyPair then reads the blob left in publicKey:
 * the parameter-set OIDs come from its middle and the public key from its last 128 bytes, and both
 * are wrapped with or without the PIN.
 */
package com.ixtator.trusted.crypto.generators;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOSTKeyGenerationParameters;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * a GOST keypair generator.
 */
public class GOSTv12512DHKeyPairGenerator implements AsymmetricCipherKeyPairGenerator
{
	private static Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.generators.GOSTv12512DHKeyPairGenerator");

	private String  AlgId = "CALG_DH_GR3410_12_512_SF";
	private String  container;
	private String  pincode;
	private boolean needpin = false;

	private byte[]           publicKey;
	private byte[]           publicKeyEx;
	private String			 privateKey;

	static {
	// Runs once when the class loads; if djcp20 cannot be found, the class fails to load with
	// UnsatisfiedLinkError.
	System.loadLibrary("djcp20");
	}
	/**
	 * The returned int is taken as the number of valid leading bytes in publicKey.
	 */
	private native int    CPgeneratev12512DHKeyPair();


	public void init(KeyGenerationParameters params)
	{
		logger.finer("init");

		GOSTKeyGenerationParameters p = (GOSTKeyGenerationParameters)params;

		this.container  = p.getContainer();
		this.pincode    = p.getPinCode();
		this.needpin    = p.isNeedPinCode();
	}

	public AsymmetricCipherKeyPair generateKeyPair()
	{
		// Fresh buffers on each call, so bytes from an earlier pair cannot carry over.
		publicKey = new byte[190];
		publicKeyEx = new byte[128];
		privateKey  = "";
    
		logger.finer("generateKeyPair()");

		int l = CPgeneratev12512DHKeyPair();

		// Keeps l bytes, zero-padding if l exceeds 190; a negative l throws.
		publicKey = Arrays.copyOf(publicKey, l);

		// Get paramsSet parameters
        GOST3410Parameters  param = null;
		try
		{
			// Skips a 16-byte header and the trailing 128 key bytes; for l = 190 this parses bytes
			// 16 to 61, 46 bytes in all.
			byte[] keyblobParams = Arrays.copyOfRange(publicKey, 16 ,  publicKey.length - publicKeyEx.length);

			DERObjectIdentifier paramSetOid = null;
			DERObjectIdentifier digestParamSetOid = null;
			// Expects a DER SEQUENCE holding the key parameter-set OID and then the digest
			// parameter-set OID.
			Enumeration         e1 = ((DERSequence)new ASN1InputStream(keyblobParams).readObject()).getObjects();
			paramSetOid = (DERObjectIdentifier)e1.nextElement();
            digestParamSetOid = (DERObjectIdentifier)e1.nextElement();

			// Prepare response GOST3410-2012 512 bit public key Parameters and private key  Parameters
			param = new GOST3410Parameters(paramSetOid.getId(), digestParamSetOid.getId());
		} 
		catch (Exception ex) 
		{
			// Any failure, such as a blob under 144 bytes, leaves param null, and the pair below
			// is still built with it.
			logger.severe("Parsing of PUBLICKEYBLOB parameters failed: "+ex.getMessage());
		}
    	
    	
    	// Get GOST3410-2012 512 bit public key
    	int startPublicKeyExpos = publicKey.length - publicKeyEx.length; 
    	// Copies the final 128 bytes; this needs l of at least 128 or the index goes negative.
    	for (int i = 0; i != publicKeyEx.length; i++) 
    	{
    		publicKeyEx[i] = publicKey[i + startPublicKeyExpos];
		}

		//
		// if we need pincode in container 
		//
		if (this.needpin)
		{
			logger.finer("with pin");
			return new AsymmetricCipherKeyPair(
				new GOST3410v12512PublicKeyParameters(publicKeyEx, param),
				new GOST3410v12512PrivateKeyParameters(privateKey, pincode, param));
		}
		else
		{
			logger.finer("without pin");
			return new AsymmetricCipherKeyPair(
				new GOST3410v12512PublicKeyParameters(publicKeyEx, param),
				new GOST3410v12512PrivateKeyParameters(privateKey, param));
		}
  	}
}
