package com.ixtator.trusted.crypto;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.SecureRandom;

/**
 * GOST 28147-89 session key: the native key handles and the exported key blob with the IV, mode
 * and padding it is used with. Encoded as the tag 0xE2, then the blob, IV, mode and padding, each
 * prefixed by its two-byte length.
 */
public class GOSTSessionKey
    implements Key
{
    private static final byte TAG = (byte)0xE2;

    private long hProv = 0L;
    private long hKey = 0L;
    private byte[] keyBlob = new byte[0];
    private byte[] IV = new byte[0];
    private byte[] mode = new byte[0];
    private byte[] padding = new byte[0];

    /**
     * A session key that has no key yet, with a random IV: exporting it through GOSTDHAgreement
     * makes a fresh random key, which the sender holds by importing its own export.
     */
    public GOSTSessionKey()
    {
        new SecureRandom().nextBytes(IV = new byte[8]);
    }

    /**
     * Decodes what getEncoded gives; any other bytes, such as a raw key, are refused with
     * IllegalArgumentException.
     */
    public GOSTSessionKey(byte[] encoded)
    {
        if (encoded == null || encoded.length < 9 || encoded[0] != TAG)
        {
            throw new IllegalArgumentException("Byte array not member of GOSTSessionKey.");
        }
        byte[][] fields = new byte[4][];
        int i = 1;
        for (int f = 0; f != fields.length; f++)
        {
            if (i + 2 > encoded.length)
            {
                throw new IllegalArgumentException("GOSTSessionKey encoding is truncated.");
            }
            int len = ((encoded[i] & 0xFF) << 8) | (encoded[i + 1] & 0xFF);
            i += 2;
            if (i + len > encoded.length)
            {
                throw new IllegalArgumentException("GOSTSessionKey encoding is truncated.");
            }
            fields[f] = new byte[len];
            System.arraycopy(encoded, i, fields[f], 0, len);
            i += len;
        }
        if (i != encoded.length)
        {
            throw new IllegalArgumentException("GOSTSessionKey encoding has trailing bytes.");
        }
        keyBlob = fields[0];
        IV = fields[1];
        mode = fields[2];
        padding = fields[3];
    }

    public String getAlgorithm()
    {
        return "GOST28147";
    }

    public String getFormat()
    {
        return "RAW";
    }

    public byte[] getEncoded()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TAG);
        for (byte[] field : new byte[][]{keyBlob, IV, mode, padding})
        {
            out.write(field.length >> 8);
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    public long gethProv()
    {
        return hProv;
    }

    public void sethProv(long hProv)
    {
        this.hProv = hProv;
    }

    public long gethKey()
    {
        return hKey;
    }

    public void sethKey(long hKey)
    {
        this.hKey = hKey;
    }

    public byte[] getkeyBlob()
    {
        return keyBlob;
    }

    public void setkeyBlob(byte[] keyBlob)
    {
        this.keyBlob = keyBlob;
    }

    public byte[] getKP_IV()
    {
        return IV;
    }

    public byte[] getKP_MODE()
    {
        return mode;
    }

    public byte[] getKP_PADDING()
    {
        return padding;
    }
}
