package com.ixtator.trusted.crypto.io;

import org.bouncycastle.crypto.Mac;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that passes its input through the supplied Mac
 * as it is read. The Mac can be retrieved from this class
 * and used to obtain the MAC result - instead of making a separate
 * pass to MAC the input.
 */
public class MacInputStream extends FilterInputStream
{
    /**
     * Bytes passed over by skip() go straight to the wrapped stream and never reach the Mac.
     */
    protected Mac mac;

    /**
     * Read data from the given InputStream and pass it to the
     * supplied Mac.
     * @param stream the input stream to be read.
     * @param mac the Mac which will be used.
     */
    public MacInputStream(
        InputStream  stream,
        Mac          mac)
    {
        super(stream);

        this.mac = mac;
    }

    public int read()
        throws IOException
    {
        int     b = in.read();

        // The end-of-stream value -1 is not fed to the Mac.
        if (b >= 0)
        {
            mac.update((byte)b);
        }

        return b;
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        int     n = in.read(b, off, len);

        // A zero count still calls update with an empty range; only end of stream (-1) is kept
        // from the Mac.
        if (n >= 0)
        {
            mac.update(b, off, n);
        }

        return n;
    }

    public Mac getMac()
    {
        return mac;
    }
}
