package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.util.AddutilCP;

import java.security.NoSuchAlgorithmException;

/**
 * Opens the system certificate stores of the native crypto service provider by name, as
 * "Location/Name" (for example "CurrentUser/Root").
 */
public class CryptoProCSPCertStore
{
    /**
     * Opens the named store; provider is not used. A store that cannot be opened gives
     * NoSuchAlgorithmException.
     */
    public CAPICertStore getInstance(String storeName, String provider)
        throws NoSuchAlgorithmException
    {
        String[] path = AddutilCP.strtoarr(storeName);
        if (path.length != 2)
        {
            throw new NoSuchAlgorithmException("Store name must be Location/Name: " + storeName);
        }
        try
        {
            return new CAPICertStore(path[0], path[1]);
        }
        catch (Exception e)
        {
            throw new NoSuchAlgorithmException("Cannot open store " + storeName + ": " + e.getMessage());
        }
    }
}
