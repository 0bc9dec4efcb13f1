/*
 * Wraps 2001 public key parameters; OID goes into getEncoded and is what the signer expects of
 * X.509 keys.
 */
package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410ELPublicKeyParameters;

/**
 * GOST R 34.10-2001 public key.
 */
public class JDKGOST3410ELPublicKey
    extends JDKGOSTPublicKey
{
    static final String OID = "1.2.643.2.2.19";

    public JDKGOST3410ELPublicKey(GOST3410ELPublicKeyParameters key)
    {
        super("ECGOST3410", OID, key.getY(), key);
    }
}
