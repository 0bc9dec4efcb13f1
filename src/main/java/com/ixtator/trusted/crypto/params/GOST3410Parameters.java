package com.ixtator.trusted.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

public class GOST3410Parameters
    implements CipherParameters 
{
    private String  P1;
    private String  P2;

    /**
     * Параметры алгоритма ГОСТ Р 34.10
     * 
     * @param P1 Идентификатор параметров в формате ASN.1
     * @param P2 Идентификатор параметров хэш-функцию
     */
    public GOST3410Parameters(String P1, String P2)
    {
        this.P1 = P1;
        this.P2 = P2;
    }
    
    /**
     * Получить идентификатор параметров в формате ASN.1
     * 
     * @return OID параметров алгоритма ГОСТ Р 34.10
     */
    public String getP1()
    {
        return P1;
    }
    
    /**
     * Получить идентификатор хэш-функции в формате ASN.1
     * 
     * @return OID хэш-функции
     */
    public String getP2()
    {
        return P2;
    }
    
    public boolean equals(
        Object  obj)
    {
        if (!(obj instanceof GOST3410Parameters))
        {
            return false;
        }

        GOST3410Parameters  pm = (GOST3410Parameters)obj;
        
        // Both identifiers must match by string content. A null identifier in the other object
        // throws NullPointerException, while a null in this one just gives false.
        return pm.getP1().equals(P1) && pm.getP2().equals(P2);
    }
}
