/*
 * Base class that marks a key as private or public and carries its GOST3410Parameters; subclasses
 * end their equality checks here.
 */
package com.ixtator.trusted.crypto.params;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class GOST3410KeyParameters
    extends AsymmetricKeyParameter
{
    private GOST3410Parameters  params;
    
    protected GOST3410KeyParameters(
        boolean             isPrivate,
        GOST3410Parameters  params)
    {
        super(isPrivate);
        
        this.params = params;
    }

    public GOST3410Parameters getParameters()
    {
        return params;
    }
    
    public boolean equals(
        Object  obj)
    {
        if (!(obj instanceof GOST3410KeyParameters))
        {
            return false;
        }

        GOST3410KeyParameters other = (GOST3410KeyParameters)obj;
        
        // A key with null parameters equals nothing, not even another key with null parameters.
        if (params == null)
        {
            return false;
        }
        
        // Only the parameters decide the result; the private/public flag is not compared.
        if (!params.equals(other.getParameters()))
        {
            return false;
        }

        return true;
    }
}
