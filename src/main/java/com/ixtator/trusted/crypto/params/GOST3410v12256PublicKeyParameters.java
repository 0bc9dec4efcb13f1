package com.ixtator.trusted.crypto.params;

public class GOST3410v12256PublicKeyParameters
    extends GOST3410KeyParameters
{
    private byte[] y;

    /**
     * Открытый ключ алгоритма ГОСТ Р 34.10-2012 (256 бит)
     * 
     * @param y Значение открытого ключа
     * @param params Параметры
     */
    public GOST3410v12256PublicKeyParameters(
        byte[] y,
        GOST3410Parameters  params)
    {
    	super(false, params);
    	// Accepts 64 to 119 bytes inclusive, the same range as the EL key class, and a null y
    	// throws NullPointerException. The array is kept, not copied.
    	if (y.length < 64 || y.length > 119)
    	{
    		throw new RuntimeException("Invalid public key algorithm specified. Should be GOST3410-2012 (256 bit).");
    	}
    	
        this.y = y;
    }

    public byte[] getY()
    {
        return y;
    }
}
