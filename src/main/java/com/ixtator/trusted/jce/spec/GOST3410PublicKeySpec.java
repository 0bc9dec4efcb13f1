/*
 * Public key spec holding the public value y as a byte array with its parameter spec.
 */
package com.ixtator.trusted.jce.spec;

public class GOST3410PublicKeySpec extends GOST3410KeySpec {
   byte[] y;

   public GOST3410PublicKeySpec(byte[] y, GOST3410ParameterSpec spec){
       super(spec);
       this.y = y;
   }

   public byte[] getY(){
       return this.y;
   }

}
