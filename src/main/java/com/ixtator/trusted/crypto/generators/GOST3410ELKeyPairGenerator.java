/*
 * Generates a GOST 34.10 elliptic-curve key pair through a native routine and wraps the result in
 * key-parameter objects. init stores the container, PIN and PIN flag, and generateKeyPair
 * allocates the output buffers, calls the routine, then reads two parameter-set OIDs and the
 * public key out of the returned blob.
 */
package com.ixtator.trusted.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import com.ixtator.trusted.crypto.params.GOST3410ELPrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410ELPublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOSTKeyGenerationParameters;

import java.util.logging.Logger;

/**
 * a AsymmetricCipherKeyPairGenerator for GOST 3410 Elliptic Curve keys.
 */
public class GOST3410ELKeyPairGenerator
        implements AsymmetricCipherKeyPairGenerator
{
    
    private static Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.generators.GOST3410ELKeyPairGenerator");
    static{
        System.loadLibrary("djcp20");
    }

    native private void CPgenerateKeyPair();
    
    private byte[] publicKey;
    private byte[] publicKeyEx;
    private String privateKey;
    private String AlgId = "CALG_GR3410EL";
    private String container;
    private String pincode;
    private boolean needpin = false;

    public void init(KeyGenerationParameters param)
    {
        logger.finer("init");
        // Any KeyGenerationParameters other than GOSTKeyGenerationParameters throws
        // ClassCastException here; init must run before generateKeyPair because needpin and
        // pincode decide the private-key form there.
        GOSTKeyGenerationParameters ps = (GOSTKeyGenerationParameters)param;
        
        this.container = ps.getContainer();
        this.pincode = ps.getPinCode();
        this.needpin = ps.isNeedPinCode();
    }

    public AsymmetricCipherKeyPair generateKeyPair()
    {
        // Fresh buffers are made on each call and the Java code reads them only after the native
        // call, so that call's output arrives through these fields; 100 minus 36 leaves 64
        // public-key bytes.
        publicKey = new byte[100];
        publicKeyEx = new byte[publicKey.length - 36];
        privateKey = "";
        
        logger.finer("generateKeyPair()");
        CPgenerateKeyPair();
        // Bytes 25 and 26 supply the last two OID arcs; Java bytes are signed, so a value of 0x80
        // would print as -128.
        String paramSetOid = "1.2.643.2.2."+String.valueOf(publicKey[25])+"."+String.valueOf(publicKey[26]);
        String digestParamSetOid = "1.2.643.2.2."+String.valueOf(publicKey[34])+"."+String.valueOf(publicKey[35]);
        GOST3410Parameters p = new GOST3410Parameters(paramSetOid, digestParamSetOid);
        // Copies blob indices 36 to 99 into publicKeyEx positions 0 to 63.
        for (int i=36; i!=publicKey.length; i++) {
            publicKeyEx[i-36] = publicKey[i];
        }
        // Only the PIN branch passes pincode into the private key.
        if (needpin)
        {
            logger.finer("with pin");
            return new AsymmetricCipherKeyPair(
                    new GOST3410ELPublicKeyParameters(publicKeyEx, p),
                    new GOST3410ELPrivateKeyParameters(privateKey, pincode, p));
        }
        else
        {
            logger.finer("without pin");
            return new AsymmetricCipherKeyPair(
                    new GOST3410ELPublicKeyParameters(publicKeyEx, p),
                    new GOST3410ELPrivateKeyParameters(privateKey, p));
        }
    }
}
