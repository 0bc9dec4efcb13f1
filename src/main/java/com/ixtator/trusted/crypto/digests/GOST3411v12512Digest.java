/*
 * Implements the GOST3411v12512 digest behind BouncyCastle's Digest interface, with every hashing
 * operation done by native functions in "djcp20". update passes the native side a new array
 * holding only the requested slice of the caller's input. doFinal runs the native finalisation and
 * copies getDigestSize() bytes from the value field into the caller's buffer. It then resets the
 * instance for the next message. destroy, which finalize also calls, runs the native cleanup.
 */
package com.ixtator.trusted.crypto.digests;

import org.bouncycastle.crypto.Digest;

import java.util.logging.Logger;

public class GOST3411v12512Digest implements 
   Digest

{
    

	private static Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.digests.GOST3411v12512Digest");
	private long hProv = 0L;
	private long hHash = 0L;
	/**
	 * Allocated by doFinal with out.length - outOff bytes before CPdoFinal; the digest bytes
	 * copied to the caller are read from here.
	 */
	private byte[] value;
	
	
	static {
		System.loadLibrary("djcp20");
	}
	

    private native void CPinit();
    
    private native void CPDublicateHash(long H);
    
    private native void CPupdate(byte[] b);
    
    private native int CPdoFinal();
    
    private native void CPreset();
    
    private native void CPdestroy();
    
    private native int CPgetDigestSize();
    
    /**
     * Standard constructor
     */
    public GOST3411v12512Digest()
    {
    	
		CPinit();    
		logger.finer("CPinit()");
	
	
    }

    /**
     * copy constructor.  This will copy the state of the provided
     * message digest.
     */
    public GOST3411v12512Digest(
    		GOST3411v12512Digest   t)
    {
		
		hProv = t.hProv;
		// hProv is copied field to field, and the source's hHash is passed to the native
		// duplicate; the source is left as it was.
		CPDublicateHash(t.hHash);
		logger.finer("CPDublicateHash()");
		
    }

    @Override
    public String getAlgorithmName()
    {
        return "GOST3411v12512";
    }

    @Override
    public int getDigestSize()
    {
    	
    	// Fetched from the native side per call, so doFinal's loop asks again on every iteration
    	// and once more for its return value.
    	return CPgetDigestSize();

    }

    @Override
    public void update(
        byte    in)
    {
       
    	update(new byte[]{in}, 0, 1);
      
    }

    @Override
    public void update(
    		byte[]  in,
        int     inOff,
        int     len)
    {
    			
    	// Only the len requested bytes reach the native update. Out-of-range offsets or lengths
    	// throw IndexOutOfBoundsException in arraycopy.
    	byte[] buffer = new byte[len];
    	
		System.arraycopy(in, inOff, buffer, 0, len);
    	
    	CPupdate(buffer);

    }

    @Override
    public int doFinal(
        byte[]  out,
        int     outOff)
    {
		byte[] buffer = new byte[out.length - outOff];
		
		System.arraycopy(out, outOff, buffer, 0, out.length - outOff);
		
		value = new byte[buffer.length];
		
		CPdoFinal();
		
		logger.finer("CPdoFinal()");
		
		// Requires getDigestSize() free bytes from outOff. For example, a size of 64 at outOff 0
		// needs out.length of at least 64, otherwise an ArrayIndexOutOfBoundsException is thrown.
		for(int k=outOff; k<getDigestSize()+outOff; k++){
			
			out[k]=value[k-outOff];
		}
		

        // Reset happens only after the digest has been written to out.
        reset();

        return getDigestSize();
    }

    /**
     * reset the chaining variables
     */
    @Override
    public void reset()
    {

    	logger.finer("CPreset()");
    	
		CPreset();
		
		
    }
    
    public void destroy() {

    	logger.finer("CPdestroy()");
    	
		CPdestroy();
		
		
    }
    
    @Override
    protected void finalize() { destroy(); }

}
