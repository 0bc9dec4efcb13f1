package com.ixtator.trusted.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * The GOST R 34.10 signers: init with private key parameters to sign, with public key parameters
 * to verify.
 */
public interface GOST3410
{
    public void init(boolean forSigning, CipherParameters params);

    public byte[] generateSignature(byte[] message);

    public boolean verifySignature(byte[] message, byte[] signature);
}
