package com.ixtator.trusted.crypto.engines;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import com.ixtator.trusted.crypto.GOSTSessionKey;
import org.bouncycastle.crypto.RuntimeCryptoException;
import com.ixtator.trusted.crypto.params.KeyParameter;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * implementation of GOST 28147-89
 */
public class GOST28147Engine
    implements BlockCipher
{

    final static private Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.engines.GOST28147Engine");

    /**
     * Native handles. A hWorkingKey of 0 is what processBytes treats as "not initialised"; only
     * the init methods set it.
     */
    private long hProv = 0;
    private long hWorkingKey = 0;
    /**
     * Index 0 must stay "ECB": both setMode overloads compare against modes[0] as the mode that
     * needs no IV.
     */
    private String[] modes = {"ECB", "CFB", "OFB", "CBC"};
    private String mode = "ECB";
    private boolean forEncryption;
    private byte [] IV;

    static{
        // Loading in the static initialiser means a missing library shows up as
        // UnsatisfiedLinkError the first time the class is used, before any native method can run.
        System.loadLibrary("djcp20");
    }

    private native int CPgetBlockSize();

    private native boolean CPSetIV();
    private native long CPgenerateWorkingKey(byte[] key);

    private native int CPGOST28147Func(byte[] inOut, int offset, int block_size);


    private native void CPdestroy();

    /**
     * Any opmode other than ENCRYPT_MODE, wrap and unwrap included, selects decryption. params and
     * random are ignored, and a key that is not a GOSTSessionKey fails with ClassCastException.
     */
    public void init(int mode, Key key,
                 AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException,
      InvalidAlgorithmParameterException{
        if (mode == Cipher.ENCRYPT_MODE) init(true, (GOSTSessionKey) key);
        else init(false, (GOSTSessionKey) key);
    }

    /**
     * initialise an GOST28147 cipher.
     *
     * @param forEncryption whether or not we are for encryption.
     * @param params The parameters required to set up the cipher.
     * @exception IllegalArgumentException if the params argument is
     * inappropriate.
     */
    public void init(
        boolean             forEncryption,
        CipherParameters    params)
        throws IllegalArgumentException
    {
        // The raw key bytes are first tried as a session key. If building the GOSTSessionKey
        // throws anything, the same bytes go to the native working-key path instead.
        if (params instanceof KeyParameter)
        {
            try{
                logger.finer("init - try session key");
                // The static type GOSTSessionKey binds this call to the session-key overload, not
                // back to this method.
                init(forEncryption, new GOSTSessionKey(((KeyParameter)params).getKey()));
            }
            catch (Exception e)
            {
                logger.finer("init - try encrypt key");
                // This path leaves hProv as it was; only the direction and the key handle change.
                this.forEncryption = forEncryption;
                hWorkingKey = CPgenerateWorkingKey(((KeyParameter)params).getKey());
                setMode("ECB");
            }
        }
        else
        {
            // A null params also lands here and fails with NullPointerException from getClass()
            // rather than this exception.
            throw new IllegalArgumentException("invalid parameter passed to GOST28147 init - " + params.getClass().getName());
        }
    }

    public void init(
        boolean             forEncryption,
        GOSTSessionKey params)
        throws IllegalArgumentException
    {
        logger.finer("init");
        // Every init resets the mode to ECB, so any mode or IV chosen earlier must be set again
        // after init.
        this.forEncryption = forEncryption;
        hProv = params.gethProv();
        hWorkingKey = params.gethKey();
        setMode("ECB");
    }

    /**
     * return the algorithm name.
     *
     * @return the algorithm name for this algorithm.
     */
    public String getAlgorithmName()
    {
        return "GOST28147";
    }

    /**
     * return the block size for this cipher.
     *
     * @return the block size for this cipher in bytes.
     */
    public int getBlockSize()
    {
        // This is asked of native code on every call, and both processBlock overloads and
        // processBlocks size their work from it.
        return CPgetBlockSize();
    }

    /**
     * encrypt/decrypt a single block using GOST28147.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception DataLengthException if there isn't enough data in in, or
     * space in out.
     * @exception IllegalStateException if the cipher isn't initialised.
     * @return the number of bytes processed and produced.
     */
    public int processBlock(
        byte[]      in,
        int         inOff,
        byte[]      out,
        int         outOff)
        throws DataLengthException, IllegalStateException
    {
        return processBlocks(in, inOff, out, outOff, 1);
    }

    /**
     * encrypt/decrypt a data-block using GOST28147.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param inLen length of the data-block
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception IllegalStateException if the cipher isn't initialised.
     * @exception DataLengthException if the data-block isn't aligned to getBlockSize()
     * @return the number of bytes processed and produced.
     */

    public int processBlock(
            byte[]      in,
            int         inOff,
            int         inLen,
            byte[]      out,
            int         outOff)
            throws DataLengthException, IllegalStateException
    {
        // Only whole blocks are accepted. With an 8-byte block, 24 passes and 20 throws; an inLen
        // of 0 passes and processes nothing.
        if ((inLen % getBlockSize()) != 0) {
                throw new DataLengthException("GOST28147 processBlock: padding is not supported here.");
        }
        processBytes(in, inOff, inLen, out, outOff);
        return inLen;
    }

    /**
     * encrypt/decrypt a number of blocks using GOST28147.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @param blocks the number of blocks to process.
     * @exception DataLengthException if there isn't enough data in in, or
     * space in out.
     * @exception IllegalStateException if the cipher isn't initialised.
     * @return the number of bytes processed and produced.
     */
    public int processBlocks(
        byte[]      in,
        int         inOff,
        byte[]      out,
        int         outOff, int blocks)
        throws DataLengthException, IllegalStateException
    {
        // The byte count is an int product. When it is zero or negative, processBytes does nothing
        // and that value is returned as is.
        int processed = getBlockSize() * blocks;
        processBytes(in, inOff, processed, out, outOff);
        return processed;
    }
    
    /**
     * @param len -
     *              size of input data block (in bytes)
     */
    public void processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) 
      throws DataLengthException, IllegalStateException, RuntimeCryptoException{
        logger.finer("processBytes");
        int n = 0;
        // Use before any init is rejected here.
        if (hWorkingKey == 0) throw new IllegalStateException("GOST28147 engine not initialised");
        if (len > 0) { 
            // Input is copied to out first and the native call then works on out in place, so in
            // and out may be the same array or overlap.
            System.arraycopy(in, inOff, out, outOff, len);
            // When the count differs, the exception comes after out has already been overwritten.
            if((n = CPGOST28147Func(out, outOff, len)) != len)
                throw new DataLengthException("GOST28147 processBytes: not all data was processed");
        }
        // n stays 0 when len is 0 or negative.
        logger.finer("Exit processBytes. Processed bytes "+n);
    }

    /**
     * Nothing is reset here: the key handle, mode and IV keep their values.
     */
    public void reset()
    {
    }
    
    public void setMode(String _mode) {
        logger.log(Level.FINER, "set mode {0}", _mode);
        // Only ECB is accepted here, since the other modes need an IV. Anything else is printed to
        // standard output and ignored, and mode, IV and CPSetIV are left untouched.
        if (_mode.toUpperCase().compareTo(modes[0])!=0) {
                System.out.println("SetMode: bad specified "+_mode+" !!!  Can used only: SetMode(\"ECB\") or need second parameter Initial Vector (IV) !!!");
        } else {
            setMode(_mode, null);
        }
    }

    /**
     * Accepts ECB, CFB, OFB or CBC in any letter case and stores the mode upper-cased. An unknown
     * mode is only logged, and the old mode and IV remain. A null _mode throws
     * NullPointerException.
     */
    public void setMode(String _mode, byte[] IV) {
        boolean supported = false;
        for(int i = 0; i< modes.length; i++) {
                if(modes[i].compareTo(_mode.toUpperCase()) == 0){
                    supported = true;
                    if ((_mode.toUpperCase().compareTo(modes[0])==0) & (IV != null)) logger.finer("Message: IV set to null.");
                }
        }
        if(!supported) {
                logger.log(Level.FINER, "SetMode: bad specified {0} !!!  Can used only: ECB, CFB (CNT), OFB or CBC!", _mode);
        } else {
                this.mode = _mode.toUpperCase();
                this.IV = IV;
        }
        // Called whether or not the mode was accepted.
        CPSetIV();
    }

    public String getMode() {
        return this.mode;
    }

    public void destroy()
    {
        CPdestroy();
    }

    protected void finalize() throws Throwable
    {
        // destroy runs here as well as on any explicit call, so CPdestroy can be reached twice for
        // one engine.
        super.finalize();
        destroy();
    }
}
