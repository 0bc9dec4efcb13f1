package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410v12512PrivateKeyParameters;

/**
 * GOST R 34.10-2012 (512 bit) private key in a container.
 */
public class JDKGOST3410v12512PrivateKey
    extends JDKGOSTPrivateKey
{
    public JDKGOST3410v12512PrivateKey(GOST3410v12512PrivateKeyParameters key)
    {
        super("GOST3410v12512", key.getX(), key.getPinCode(), key);
    }
}
