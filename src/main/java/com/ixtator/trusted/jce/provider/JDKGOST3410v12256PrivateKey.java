package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410v12256PrivateKeyParameters;

/**
 * GOST R 34.10-2012 (256 bit) private key in a container.
 */
public class JDKGOST3410v12256PrivateKey
    extends JDKGOSTPrivateKey
{
    public JDKGOST3410v12256PrivateKey(GOST3410v12256PrivateKeyParameters key)
    {
        super("GOST3410v12256", key.getX(), key.getPinCode(), key);
    }
}
