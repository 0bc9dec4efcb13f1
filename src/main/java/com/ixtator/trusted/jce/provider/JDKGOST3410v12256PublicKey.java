/*
 * Wraps 2012 256-bit public key parameters; OID goes into getEncoded, and parse uses it to pick
 * default hash parameters.
 */
package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410v12256PublicKeyParameters;

/**
 * GOST R 34.10-2012 (256 bit) public key.
 */
public class JDKGOST3410v12256PublicKey
    extends JDKGOSTPublicKey
{
    static final String OID = "1.2.643.7.1.1.1.1";

    public JDKGOST3410v12256PublicKey(GOST3410v12256PublicKeyParameters key)
    {
        super("GOST3410v12256", OID, key.getY(), key);
    }
}
