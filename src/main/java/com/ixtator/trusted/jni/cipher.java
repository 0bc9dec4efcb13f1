/*
 * Java entry point to a native library, loaded when the class is initialised, that encrypts and
 * decrypts messages. getGOSTContent reads the whole input stream and passes it to the native
 * decrypt call, using the key's X as the container name along with its PIN.
 */
package com.ixtator.trusted.jni;

import org.bouncycastle.cms.CMSException;
import com.ixtator.trusted.jce.interfaces.GOST3410PrivateKey;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.util.logging.Logger;

public class cipher {
    
    static {
    	// If the library cannot be found, class initialisation fails with UnsatisfiedLinkError.
    	System.loadLibrary("djcp20");    
    }
 
    private static final Logger logger = Logger.getLogger("com.ixtator.trusted.jni.cipher");    
        
    private static native byte[] CPEncryptMessage(byte[] buf,int [] controls, byte [] pfxbuffer);
    private static native byte[] CPDecryptMessagelowlevel(byte[] buf, String container_name,String pincode);

    public static byte[] jni_CPEncryptMessage(byte[] buf,int [] controls, byte [] pfxbuffer){
	return CPEncryptMessage(buf,controls,pfxbuffer);
    }

    public static byte[] jni_getGOSTContent(String container_name, String pin_code, byte[] buf){
	return CPDecryptMessagelowlevel(buf, container_name, pin_code);
    }

    public static byte[] getGOSTContent(Key key,String provider, DataInputStream in)  throws CMSException, NoSuchProviderException {
	byte[] buffer = null;

	// Any other key type falls through to the CMSException below, and a read failure is rethrown
	// as a CMSException carrying its message.
	if(key instanceof GOST3410PrivateKey){
	    try{
		    buffer = in.readAllBytes();
	    }catch(IOException e){
	        throw new CMSException(e.getLocalizedMessage());
	    }

	    return jni_getGOSTContent( ((GOST3410PrivateKey)key).getX(), ((GOST3410PrivateKey)key).getPinCode(), buffer);
	}
	throw new CMSException("Key non instance of GOST3410PrivateKey.");
    }
}
