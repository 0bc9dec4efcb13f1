package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410PrivateKeyParameters;

/**
 * GOST R 34.10-94 private key in a container.
 */
public class JDKGOST3410PrivateKey
    extends JDKGOSTPrivateKey
{
    public JDKGOST3410PrivateKey(GOST3410PrivateKeyParameters key)
    {
        super("GOST3410", key.getX(), key.getPinCode(), key);
    }
}
