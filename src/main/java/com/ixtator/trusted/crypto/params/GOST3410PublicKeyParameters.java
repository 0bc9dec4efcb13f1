package com.ixtator.trusted.crypto.params;

public class GOST3410PublicKeyParameters
    extends GOST3410KeyParameters
{
    private byte[] y;

    /**
     * Открытый ключ алгоритма ГОСТ Р 34.10-94
     * 
     * @param y Значение открытого ключа
     * @param params Параметры
     */
    public GOST3410PublicKeyParameters(
        byte[] y,
        GOST3410Parameters  params)
    {
        super(false, params);
        // Only keys longer than 100 bytes are accepted, so lengths 101 to 119 pass both this check
        // and the 2012 (256 bit) one. The array is kept, not copied.
        if (y.length <= 100)
        {
            throw new RuntimeException("Invalid public key algorithm specified GOST3410-2001. Should be GOST3410-94.");
        }
        
        this.y = y;
    }

    public byte[] getY()
    {
        return y;
    }
}
