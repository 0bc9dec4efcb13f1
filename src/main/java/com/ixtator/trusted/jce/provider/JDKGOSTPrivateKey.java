package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410KeyParameters;
import com.ixtator.trusted.jce.interfaces.GOST3410PrivateKey;

import java.io.ByteArrayOutputStream;

/**
 * The part the GOST R 34.10 private keys share. The key stays in its container; the encoded form
 * is what GOST3410PrivateKeySpec(byte[]) reads: the tag 0xE1, the container name and the PIN,
 * each after its two-byte length, and a CRC byte.
 */
abstract class JDKGOSTPrivateKey
    implements GOST3410PrivateKey
{
    private final String algorithm;
    private final String x;
    private final String pincode;
    final GOST3410KeyParameters params;

    JDKGOSTPrivateKey(String algorithm, String x, String pincode, GOST3410KeyParameters params)
    {
        this.algorithm = algorithm;
        this.x = x;
        this.pincode = pincode == null ? "" : pincode;
        this.params = params;
    }

    public String getX()
    {
        return x;
    }

    public String getPinCode()
    {
        return pincode;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getFormat()
    {
        return "RAW";
    }

    public byte[] getEncoded()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xE1);
        for (byte[] field : new byte[][]{ x.getBytes(), pincode.getBytes() })
        {
            out.write(field.length >> 8);
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        int crc = 0x3D;
        for (byte b : out.toByteArray())
        {
            crc ^= b;
        }
        out.write(crc);
        return out.toByteArray();
    }
}
