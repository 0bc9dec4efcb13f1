/*
 * Binds 2001 private key parameters to the shared container key, taking the container name and PIN
 * from them.
 */
package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410ELPrivateKeyParameters;

/**
 * GOST R 34.10-2001 private key in a container.
 */
public class JDKGOST3410ELPrivateKey
    extends JDKGOSTPrivateKey
{
    public JDKGOST3410ELPrivateKey(GOST3410ELPrivateKeyParameters key)
    {
        super("ECGOST3410", key.getX(), key.getPinCode(), key);
    }
}
