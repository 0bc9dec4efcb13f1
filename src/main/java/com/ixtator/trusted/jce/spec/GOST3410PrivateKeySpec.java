/*
 * Private key spec holding the key value x as a string, an optional PIN and a flag saying whether
 * the PIN is needed. The two string constructors set the flag directly. The byte-array constructor
 * parses an encoded form, leaves the parameter spec null and sets the flag only when the decoded
 * PIN is non-empty.
 */
package com.ixtator.trusted.jce.spec;

public class GOST3410PrivateKeySpec extends GOST3410KeySpec {
   private String x="";
   private String pincode="";
   boolean need_pincode=false;

   public GOST3410PrivateKeySpec(String x, GOST3410ParameterSpec spec){
       super(spec);
       this.x = x;
       this.need_pincode = false;   
   }

   public GOST3410PrivateKeySpec(String x, String PinCode, GOST3410ParameterSpec spec){
       super(spec);
       this.x = x;
       this.pincode = PinCode;
       this.need_pincode = true;
   }

   public GOST3410PrivateKeySpec(byte[] EncodedPrivateKey){
       super(null);
       int sz;
       int crc = 0x3D;
       int i=0;

       if(EncodedPrivateKey[0] != (byte) 0xE1) throw new RuntimeException("Byte array not member of GOST3410PrivateKeySpec.");

       // The checksum starts from a fixed seed and XORs every byte except the last one; the result
       // must equal that last byte.
       for(i=0; i != EncodedPrivateKey.length - 1 ; i++) crc = crc ^ EncodedPrivateKey[i];

       if(crc != EncodedPrivateKey[EncodedPrivateKey.length - 1]) throw new RuntimeException("Bad CRC object. Key is invalid.");

       // length-prefixed fields follow the tag byte
       i = 0;

       sz = 0;
       // Each field is a two-byte big-endian length followed by that many bytes, so length bytes
       // 0x01 0x02 give 258; a zero-length PIN field leaves need_pincode false.
       sz = sz +  (0xFF & EncodedPrivateKey[++i])*256;
       sz = sz +  (0xFF & EncodedPrivateKey[++i]);

       byte[] x1 = new byte[sz];

       for(int j =0; j != sz; j++)
            x1[j] = EncodedPrivateKey[++i];

       sz = 0;
       sz = sz +  (0xFF & EncodedPrivateKey[++i])*256;
       sz = sz +  (0xFF & EncodedPrivateKey[++i]);

       byte[] pin = new byte[sz];

       for(int j =0; j != sz; j++)
            pin[j] = EncodedPrivateKey[++i];

      x = new String(x1);
      pincode = new String(pin);
       if(pincode.compareTo("") != 0) need_pincode=true;
       
   }

   public String getX(){
       return x;
   }

   public String getPinCode(){
       return pincode;
   }

   public boolean isNeedPinCode(){
       return need_pincode;
   }

}
