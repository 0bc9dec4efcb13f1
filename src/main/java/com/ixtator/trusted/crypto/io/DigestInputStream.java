package com.ixtator.trusted.crypto.io;

import org.bouncycastle.crypto.Digest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that passes its input through the supplied digest
 * as it is read. The digest can be retrieved from this class
 * and used to obtain the hash result - instead of making a separate
 * pass to hash the input.
 */
public class DigestInputStream extends FilterInputStream
{
    /**
     * Bytes passed over by skip() go straight to the wrapped stream and are never hashed.
     */
    protected Digest digest;

    /**
     * Read data from the given InputStream and pass it to the
     * supplied digest.
     * @param stream the input stream to be read.
     * @param digest the digest which will be used.
     */
    public DigestInputStream(
        InputStream     stream,
        Digest          digest)
    {
        super(stream);

        this.digest = digest;
    }

    public int read()
        throws IOException
    {
        int     b = in.read();

        // The end-of-stream value -1 is never passed to the digest.
        if (b >= 0)
        {
            digest.update((byte)b);
        }

        return b;
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        int     n = in.read(b, off, len);

        // Only bytes actually read reach the digest; a zero count or end of stream adds nothing.
        if (n > 0)
        {
            digest.update(b, off, n);
        }

        return n;
    }

    public Digest getDigest()
    {
        return digest;
    }
}
