/*
 * Wraps 94 public key parameters; OID goes into getEncoded and is what the signer expects of X.509
 * keys.
 */
package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410PublicKeyParameters;

/**
 * GOST R 34.10-94 public key.
 */
public class JDKGOST3410PublicKey
    extends JDKGOSTPublicKey
{
    static final String OID = "1.2.643.2.2.20";

    public JDKGOST3410PublicKey(GOST3410PublicKeyParameters key)
    {
        super("GOST3410", OID, key.getY(), key);
    }
}
