/*
 * Adapts the GOST R 34.10 signers to the JCA Signature API. Each nested class binds one signer,
 * the OID its public keys carry and a factory for its public key parameters. Initialising picks
 * the parameters, calls init on the signer and empties the buffer, and updates only append to the
 * buffer. Sign or verify then passes the whole buffer to the signer once and empties it whatever
 * the outcome, so one object can sign or verify many messages in turn.
 */
package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410ELPublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410PublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12256PublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PublicKeyParameters;
import com.ixtator.trusted.crypto.signers.GOST3410ELSigner;
import com.ixtator.trusted.crypto.signers.GOST3410Signer;
import com.ixtator.trusted.crypto.signers.GOST3410v12256Signer;
import com.ixtator.trusted.crypto.signers.GOST3410v12512Signer;

import org.bouncycastle.crypto.CipherParameters;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.function.BiFunction;

/**
 * Signature SPI over the light-weight GOST R 34.10 signers. The signers hash the message
 * themselves, so the message is collected and handed over whole. Keys are the provider's own, or
 * any X.509 GOST public key of the signer's algorithm.
 */
public abstract class JDKGOST3410Signer
    extends SignatureSpi
{
    private final com.ixtator.trusted.crypto.GOST3410 signer;
    /**
     * Algorithm OID that a foreign X.509 key must carry to be accepted by engineInitVerify.
     */
    private final String keyOid;
    // makes the signer's public key parameters from the key octets and parameter sets of an X.509 key
    private final BiFunction<byte[], GOST3410Parameters, CipherParameters> publicParameters;
    /**
     * Collects every byte from engineUpdate between init and sign or verify; it is shared by
     * signing and verifying, which is why init and both finishing calls reset it.
     */
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    JDKGOST3410Signer(com.ixtator.trusted.crypto.GOST3410 signer, String keyOid,
        BiFunction<byte[], GOST3410Parameters, CipherParameters> publicParameters)
    {
        this.signer = signer;
        this.keyOid = keyOid;
        this.publicParameters = publicParameters;
    }

    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
        CipherParameters params;
        // The provider's own keys already hold the light-weight parameters, so no decoding is
        // needed.
        if (publicKey instanceof JDKGOSTPublicKey)
        {
            params = ((JDKGOSTPublicKey)publicKey).params;
        }
        else
        {
            // Other keys are decoded from their X.509 encoding; parse returns the algorithm OID,
            // the parameter sets and the key octets in that order, and an encoding it cannot read
            // is already an InvalidKeyException.
            Object[] key = JDKGOSTPublicKey.parse(publicKey);
            if (!keyOid.equals(key[0]))
            {
                throw new InvalidKeyException("public key algorithm " + key[0] + " does not fit this signature");
            }
            // The casts follow the order parse returns; the factory builds parameters of this
            // signer's own type from them.
            params = publicParameters.apply((byte[])key[2], (GOST3410Parameters)key[1]);
        }
        init(false, params);
    }

    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {
        // Only the provider's private keys are taken, since they carry the container parameters
        // the signer signs with; any other private key is refused here.
        if (!(privateKey instanceof JDKGOSTPrivateKey))
        {
            throw new InvalidKeyException("not a DIGT GOST R 34.10 private key");
        }
        init(true, ((JDKGOSTPrivateKey)privateKey).params);
    }

    private void init(boolean forSigning, CipherParameters params)
        throws InvalidKeyException
    {
        try
        {
            signer.init(forSigning, params);
        }
        catch (ClassCastException e)
        {
            // A ClassCastException from the signer's init is reported as InvalidKeyException, the
            // exception callers of initSign and initVerify expect for a key of the wrong kind.
            throw new InvalidKeyException("key does not fit " + getClass().getSimpleName());
        }
        // Reset only after a successful init, so bytes from an earlier, unfinished message are
        // dropped.
        message.reset();
    }

    protected void engineUpdate(byte b)
    {
        message.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len)
    {
        message.write(b, off, len);
    }

    protected byte[] engineSign()
        throws SignatureException
    {
        try
        {
            return signer.generateSignature(message.toByteArray());
        }
        catch (RuntimeException e)
        {
            throw new SignatureException(e.getMessage(), e);
        }
        finally
        {
            message.reset();
        }
    }

    protected boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        try
        {
            return signer.verifySignature(message.toByteArray(), sigBytes);
        }
        catch (RuntimeException e)
        {
            throw new SignatureException(e.getMessage(), e);
        }
        finally
        {
            message.reset();
        }
    }

    protected void engineSetParameter(String param, Object value)
    {
        throw new InvalidParameterException("no parameters");
    }

    protected Object engineGetParameter(String param)
    {
        throw new InvalidParameterException("no parameters");
    }

    public static class GOST3410
        extends JDKGOST3410Signer
    {
        public GOST3410()
        {
            super(new GOST3410Signer(), JDKGOST3410PublicKey.OID, GOST3410PublicKeyParameters::new);
        }
    }

    public static class GOST3410EL
        extends JDKGOST3410Signer
    {
        public GOST3410EL()
        {
            super(new GOST3410ELSigner(), JDKGOST3410ELPublicKey.OID, GOST3410ELPublicKeyParameters::new);
        }
    }

    public static class GOST3410v12256
        extends JDKGOST3410Signer
    {
        public GOST3410v12256()
        {
            super(new GOST3410v12256Signer(), JDKGOST3410v12256PublicKey.OID, GOST3410v12256PublicKeyParameters::new);
        }
    }

    public static class GOST3410v12512
        extends JDKGOST3410Signer
    {
        public GOST3410v12512()
        {
            super(new GOST3410v12512Signer(), JDKGOST3410v12512PublicKey.OID, GOST3410v12512PublicKeyParameters::new);
        }
    }
}
