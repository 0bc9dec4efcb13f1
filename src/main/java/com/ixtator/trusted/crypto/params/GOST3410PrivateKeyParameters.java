package com.ixtator.trusted.crypto.params;

public class GOST3410PrivateKeyParameters
    extends GOST3410KeyParameters
{
    private String x;
    private String pincode = "";
    boolean need_pincode = false;

    /**
     * Закрытый ключ алгоритма ГОСТ Р 34.10-94
     * 
     * @param x Значение закрытого ключа
     * @param params Параметры алгоритма
     */
    public GOST3410PrivateKeyParameters(
        String x,
        GOST3410Parameters params)
    {
        // Marks the key as private in the base and leaves the PIN as "", with no PIN required.
        super(true, params);
        this.x = x;
        need_pincode = false;
    }

    /**
     * Закрытый ключ алгоритма ГОСТ Р 34.10-94
     * 
     * @param x Значение закрытого ключа
     * @param pincode ПИН-код
     * @param params Параметры алгоритма
     */
    public GOST3410PrivateKeyParameters(
        String x,
        String pincode,
        GOST3410Parameters params)
    {
        super(true, params);
        this.x = x;
        this.pincode = pincode;
        // Any key built through this constructor requires a PIN, even an empty one.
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
        if (!(obj instanceof GOST3410PrivateKeyParameters))
        {
            return false;
        }
        
        GOST3410PrivateKeyParameters other = (GOST3410PrivateKeyParameters)obj;
        
        // Keys differ when x differs, and a null x in the other key throws NullPointerException.
        if (!other.getX().equals(this.x))
        {
            return false;
        }

        // An equal x is not enough, because the base also requires equal parameters.
        return super.equals(obj);
    }
}
