/*
 * Adapts the GOST digest engines to java.security.MessageDigest: each nested class hands a new
 * engine to the base constructor, which takes the algorithm name from it, and the base forwards
 * every reset, update and finalisation call to that engine. Cloning builds a separate engine from
 * the current one, so a clone continues from the same state without sharing it.
 */
package com.ixtator.trusted.jce.provider;

import org.bouncycastle.crypto.Digest;
import com.ixtator.trusted.crypto.digests.GOST3411Digest;
import com.ixtator.trusted.crypto.digests.GOST3411v12256Digest;
import com.ixtator.trusted.crypto.digests.GOST3411v12512Digest;

import java.security.MessageDigest;

/**
 * base wrapper for the trusted message digest algorithms in the trusted light-weight API.
 */
public class JDKMessageDigest
    extends MessageDigest
{
    /**
     * The engine all calls forward to; each nested clone swaps in its own so that copies never
     * share it.
     */
    Digest  digest;

    protected JDKMessageDigest(
        Digest digest)
    {
        super(digest.getAlgorithmName());

        this.digest = digest;
    }

    public void engineReset()
    {
        digest.reset();
    }

    public void engineUpdate(
        byte    input)
    {
        digest.update(input);
    }

    public void engineUpdate(
        byte[]  input,
        int     offset,
        int     len)
    {
        digest.update(input, offset, len);
    }

    public byte[] engineDigest()
    {
        // The engine sets the output length, and doFinal writes the result from offset 0 of this
        // fresh array.
        byte[]  digestBytes = new byte[digest.getDigestSize()];

        digest.doFinal(digestBytes, 0);

        return digestBytes;
    }
    
    public static class GOST3411v12512
    	extends JDKMessageDigest
    	implements Cloneable
    {
    	public GOST3411v12512()
    	{
    		super(new GOST3411v12512Digest());
    	}
    	
    	public Object clone()
    		throws CloneNotSupportedException
    	{
    		GOST3411v12512 d = (GOST3411v12512)super.clone();
    		// super.clone copies only the field reference, so a new digest is built from the
    		// current one; otherwise both objects would update one engine.
    		d.digest = new GOST3411v12512Digest((GOST3411v12512Digest)digest);
    		
    		return d;
    	}
    }
    public static class GOST3411v12256
    	extends JDKMessageDigest
    	implements Cloneable
    {
    	public GOST3411v12256()
    	{
    		super(new GOST3411v12256Digest());
    	}
    	
    	public Object clone()
    		throws CloneNotSupportedException
    	{
    		GOST3411v12256 d = (GOST3411v12256)super.clone();
    		// The cast holds because the constructor always stores a GOST3411v12256Digest in this
    		// field.
    		d.digest = new GOST3411v12256Digest((GOST3411v12256Digest)digest);
    		
    		return d;
    	}
    }
    public static class GOST3411
    	extends JDKMessageDigest
    	implements Cloneable
    {
    	public GOST3411()
    	{
    		super(new GOST3411Digest());
    	}
    	
    	public Object clone()
    		throws CloneNotSupportedException
    	{
    		GOST3411 d = (GOST3411)super.clone();
    		// Same copy step for GOST3411, giving the clone its own engine that starts from the
    		// current state.
    		d.digest = new GOST3411Digest((GOST3411Digest)digest);
    		
    		return d;
    	}
    }	
}
