package com.ixtator.trusted.crypto.io;

import org.bouncycastle.crypto.Digest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that passes its output through the supplied digest
 * as it is written. The digest can be retrieved from this class
 * and used to obtain the hash result.
 */
public class DigestOutputStream extends FilterOutputStream
{
    protected Digest digest;

    /**
     * Pass data written to this stream to the given digest, and
     * from there onto the output stream.
     * @param stream the output stream to be written.
     * @param digest the digest which will be used.
     */
    public DigestOutputStream(
        OutputStream   stream,
        Digest         digest)
    {
        super(stream);

        this.digest = digest;
    }

    public void write(
        int   b)
        throws IOException
    {
        // The digest is updated before the write, so bytes from a write that throws are already
        // hashed. Only the low eight bits of b count.
        digest.update((byte)b);
        out.write(b);
    }

    public void write(
        byte[]  b,
        int     off,
        int     len)
        throws IOException
    {
        // Same order here: the digest first, then the wrapped stream.
        digest.update(b, off, len);
        out.write(b, off, len);
    }

    public Digest getDigest()
    {
        return digest;
    }
}
