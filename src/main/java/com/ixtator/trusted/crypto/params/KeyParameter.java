/*
 * Holds its own copy of a key, or of a slice of one.
 */
package com.ixtator.trusted.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

public class KeyParameter
    implements CipherParameters
{
    private byte[]  key;

    public KeyParameter(
        byte[]  key)
    {
        this(key, 0, key.length);
    }

    public KeyParameter(
        byte[]  key,
        int     keyOff,
        int     keyLen)
    {
        this.key = new byte[keyLen];

        // For example, a 32-byte key with keyOff 8 and keyLen 16 copies bytes 8 to 23; a range
        // past the array end throws.
        System.arraycopy(key, keyOff, this.key, 0, keyLen);
    }

    public byte[] getKey()
    {
        return key;
    }
}
