/*
 * Algorithm parameter spec that holds two strings, P1 and P2, exactly as given to the constructor;
 * the fields are package-visible and have no setters.
 */
package com.ixtator.trusted.jce.spec;

import java.security.spec.AlgorithmParameterSpec;

public class GOST3410ParameterSpec implements AlgorithmParameterSpec {
    String P1;
    String P2;
    
    public GOST3410ParameterSpec(String P1, String P2){
        this.P1 = P1;
        this.P2 = P2;
    }
    
    public String getP1()
    {
        return this.P1;
    }

    public String getP2()
    {
        return this.P2;
    }
}
