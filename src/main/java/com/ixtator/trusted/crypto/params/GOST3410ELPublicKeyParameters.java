/*
 * Wraps public key bytes y with algorithm parameters, accepting only lengths from 64 to 119 bytes.
 */
package com.ixtator.trusted.crypto.params;

public class GOST3410ELPublicKeyParameters
    extends GOST3410KeyParameters
{
    private byte[] y;

    public GOST3410ELPublicKeyParameters(
        byte[] y,
        GOST3410Parameters  params)
    {
    	super(false, params);
    	// A 63- or 120-byte key throws here, after the base constructor has already run.
    	if (y.length < 64 || y.length > 119)
    	{
    		throw new RuntimeException("Invalid public key algorithm specified GOST3410-94. Should be GOST3410-2001.");
    	}
    	
        this.y = y;
    }

    public byte[] getY()
    {
        return y;
    }
}
