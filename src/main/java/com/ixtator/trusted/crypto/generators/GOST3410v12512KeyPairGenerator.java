/*
 * Generates a GOST 34.10-2012 512-bit key pair through a native routine and wraps the result in
 * key-parameter objects. init stores the container, PIN and PIN flag; generateKeyPair allocates
 * buffers, calls the routine and trims the blob to the length it returns. A DER sequence between
 * byte 16 and the last 128 bytes yields the two parameter-set OIDs, and those last 128 bytes
 * become the public key.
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
 * a AsymmetricCipherKeyPairGenerator for GOST 34.10-2012 with 512 bits key.
 */
public class GOST3410v12512KeyPairGenerator
        implements AsymmetricCipherKeyPairGenerator
{

    private static Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.generators.GOST3410v12512KeyPairGenerator");

    static{
        System.loadLibrary("djcp20");
    }

    native private int CPgenerateKeyPair();

    private byte[] publicKey;
    private byte[] publicKeyEx;
    private String privateKey;
    private String AlgId = "CALG_GR3410_12_512";
    private String container;
    private String pincode;
    private boolean needpin = false;

    public void init(KeyGenerationParameters param)
    {
        logger.finer("init");
        // Any other parameter type throws ClassCastException; call init first, since needpin and
        // pincode choose the private-key form.
        GOSTKeyGenerationParameters ps = (GOSTKeyGenerationParameters)param;

        this.container = ps.getContainer();
        this.pincode = ps.getPinCode();
        this.needpin = ps.isNeedPinCode();
    }

    public AsymmetricCipherKeyPair generateKeyPair()
    {
        publicKey = new byte[190];
        publicKeyEx = new byte[128];
        privateKey = "";

        logger.finer("generateKeyPair()");
        // res is the blob length the native call returns; the fields are read only after this
        // call.
        int res = CPgenerateKeyPair();

        // copyOf trims the 190-byte buffer to res bytes, or pads with zeros if res is larger.
        publicKey = Arrays.copyOf(publicKey, res);

        GOST3410Parameters p = null;
        try
        {
            // For res 190 this takes bytes 16 to 61, a 46-byte slice; if res is below 144 the
            // range is invalid and the exception falls into the catch below.
            byte[] keyblobParams = Arrays.copyOfRange(publicKey, 16, publicKey.length - publicKeyEx.length);
            ASN1InputStream ais = new ASN1InputStream(keyblobParams);
            DERSequence dsPK = (DERSequence)ais.readObject();
            // Only the first two elements are read, each cast to an OID; a shorter sequence or
            // another element type also ends in the catch.
            @SuppressWarnings("unchecked") Enumeration<DERObjectIdentifier> curves = dsPK.getObjects();
            DERObjectIdentifier paramSetOid = curves.nextElement();
            DERObjectIdentifier digestParamSetOid = curves.nextElement();
            p = new GOST3410Parameters(paramSetOid.getId(), digestParamSetOid.getId());

        }
        catch (Exception e){
            // A parse failure is only logged: p stays null and the key pair is still built with
            // null parameters.
            logger.severe("Parsing of PUBLICKEYBLOB parameters failed: "+e.getMessage());
        }

        // Example: res 190 gives offset 62, so bytes 62 to 189 become publicKeyEx.
        int offset = (publicKey.length - publicKeyEx.length);

        for (int i=0; i!=publicKeyEx.length; i++) {
            publicKeyEx[i] = publicKey[i+offset];
        }
        if (needpin)
        {
            logger.finer("with pin");
            return new AsymmetricCipherKeyPair(
                    new GOST3410v12512PublicKeyParameters(publicKeyEx, p),
                    new GOST3410v12512PrivateKeyParameters(privateKey, pincode, p));
        }
        else
        {
            logger.finer("without pin");
            return new AsymmetricCipherKeyPair(
                    new GOST3410v12512PublicKeyParameters(publicKeyEx, p),
                    new GOST3410v12512PrivateKeyParameters(privateKey, p));
        }
    }
}
