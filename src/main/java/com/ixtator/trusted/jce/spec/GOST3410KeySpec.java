/*
 * Base key spec that holds a parameter spec, set by subclasses through the protected constructor
 * and returned by getParams.
 */
package com.ixtator.trusted.jce.spec;

import java.security.spec.KeySpec;

public class GOST3410KeySpec implements KeySpec {
    private GOST3410ParameterSpec spec;

    protected GOST3410KeySpec(GOST3410ParameterSpec spec){
        this.spec = spec;
    }

    public GOST3410ParameterSpec getParams(){
        return spec;
    }
}
