/*
 * Holds a private key as a string x with its GOST3410Parameters and an optional PIN code; the
 * constructor used decides whether a PIN is needed, and equality joins the x comparison with the
 * base class's parameter check.
 */
package com.ixtator.trusted.crypto.params;

public class GOST3410ELPrivateKeyParameters
    extends GOST3410KeyParameters
{
    private String x;
    private String pincode = "";
    boolean need_pincode = false;

    public GOST3410ELPrivateKeyParameters(
        String x,
        GOST3410Parameters params)
    {
        super(true, params);
        this.x = x;
    }

    public GOST3410ELPrivateKeyParameters(
    		String x,
    		String pincode,
            GOST3410Parameters params)
        {
            super(true, params);
            this.x = x;
            this.pincode = pincode;
            // This constructor sets the flag even for an empty PIN, so the flag records which
            // constructor ran.
            need_pincode = true;
        }
    
    public String getX()
    {
        return x;
    }
    
    public String getPinCode()
    {
        return this.pincode;
    }
    
    public boolean isNeedPinCode()
    {
        return this.need_pincode;
    }
    
    public boolean equals(
        Object  obj)
    {
        if (!(obj instanceof GOST3410ELPrivateKeyParameters))
        {
            return false;
        }
        
        GOST3410ELPrivateKeyParameters other = (GOST3410ELPrivateKeyParameters)obj;
        
        if (!other.getX().equals(this.x))
        {
            return false;
        }

        // The PIN and its flag are not compared.
        return super.equals(obj);
    }
}
