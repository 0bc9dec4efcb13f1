package com.ixtator.trusted.crypto.params;

public class GOST3410v12512PrivateKeyParameters
    extends GOST3410KeyParameters
{
    private String x;
    private String pincode = "";
    boolean need_pincode = false;

    /**
     * Закрытый ключ алгоритма ГОСТ Р 34.10-2012 (512 бит)
     * 
     * @param x Значение закрытого ключа
     * @param params Параметры алгоритма
     */
    public GOST3410v12512PrivateKeyParameters(
        String x,
        GOST3410Parameters params)
    {
        // Without a PIN, getPinCode returns "" and isNeedPinCode returns false.
        super(true, params);
        this.x = x;
    }

    /**
     * Закрытый ключ алгоритма ГОСТ Р 34.10-2012 (512 бит)
     * 
     * @param x Значение закрытого ключа
     * @param pincode ПИН-код контейнера
     * @param params Параметры алгоритма
     */
    public GOST3410v12512PrivateKeyParameters(
        String x,
        String pincode,
        GOST3410Parameters params)
    {
        // This constructor sets the PIN flag whatever pincode holds, even "" or null.
        super(true, params);
        this.x = x;
        this.pincode = pincode;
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
        if (!(obj instanceof GOST3410v12512PrivateKeyParameters))
        {
            return false;
        }
        
        GOST3410v12512PrivateKeyParameters other = (GOST3410v12512PrivateKeyParameters)obj;
        
        if (!other.getX().equals(this.x))
        {
            return false;
        }

        // Both x and the parameters must match for the keys to be equal.
        return super.equals(obj);
    }
}
