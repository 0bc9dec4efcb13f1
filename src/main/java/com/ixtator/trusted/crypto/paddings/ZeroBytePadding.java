package com.ixtator.trusted.crypto.paddings;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * A padder that adds Null byte padding to a block.
 */
public class ZeroBytePadding implements BlockCipherPadding
{
    public void init(SecureRandom random)
        throws IllegalArgumentException
    {
        // nothing to do.
    }

    /**
     * Return the name of the algorithm the cipher implements.
     *
     * @return the name of the algorithm the cipher implements.
     */
    public String getPaddingName()
    {
        return "ZeroBytePadding";
    }

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    public int addPadding(
        byte[]  in,
        int     inOff)
    {
        // The count is taken before the loop moves inOff, so an inOff equal to in.length adds
        // nothing and returns 0.
        int added = (in.length - inOff);

        while (inOff < in.length)
        {
            in[inOff] = 0x00;
            inOff++;
        }

        return added;
    }

    /**
     * Counts the trailing zero bytes, so data that itself ends in zeros loses them. For example
     * {7, 0, 0} gives 2, and an all-zero block gives its full length.
     */
    public int padCount(
        byte[]  in)
        throws InvalidCipherTextException
    {
        int count = in.length;

        while (count > 0 && in[count - 1] == 0)
        {
            --count;
        }

        return in.length - count;
    }
}
