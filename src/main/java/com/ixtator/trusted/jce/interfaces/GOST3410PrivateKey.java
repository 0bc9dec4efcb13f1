package com.ixtator.trusted.jce.interfaces;

import java.security.PrivateKey;

/**
 * A GOST R 34.10 private key kept in a key container: x is the container's name.
 */
public interface GOST3410PrivateKey
    extends PrivateKey
{
    public String getX();

    public String getPinCode();
}
