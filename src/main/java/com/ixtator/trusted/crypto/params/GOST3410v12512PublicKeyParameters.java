package com.ixtator.trusted.crypto.params;

public class GOST3410v12512PublicKeyParameters
    extends GOST3410KeyParameters
{
    private byte[] y;

    /**
     * Открытый ключ алгоритма ГОСТ Р 34.10-2012 (512 бит)
     * 
     * @param y Значение открытого ключа
     * @param params Параметры
     */
    public GOST3410v12512PublicKeyParameters(
        byte[] y,
        GOST3410Parameters  params)
    {
    	super(false, params);
    	// Accepts 128 to 191 bytes inclusive, so no length fits both this class and the 256 bit
    	// one. The array is kept, not copied.
    	if (y.length < 128 || y.length > 191)
    	{
    		throw new RuntimeException("Invalid public key algorithm specified. Should be GOST3410-2012 (512 bit).");
    	}
    	
        this.y = y;
    }

    public byte[] getY()
    {
        return y;
    }
}
