/*
 * Runs the provider end to end on one text, in the order the calls need. The provider is added
 * before any getInstance names "DIGT", and the container folder exists before key generation. One
 * Signature object signs first and then, after initVerify, checks the same bytes, so the printed
 * result is true only when both keys come from the same pair.
 */
package com.ixtator.trusted.example;

import com.ixtator.trusted.crypto.params.GOST3410KeyGenParameterSpec;
import com.ixtator.trusted.jce.provider.DIGTProvider;

import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;

/**
 * Example: registers DIGT, hashes a text, makes a GOST R 34.10-2001 key pair in a container, signs
 * the text and verifies the signature. The containers go to the folder named by djcp20.store.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        byte[] text = (args.length > 0 ? args[0] : "Hello, GOST!").getBytes("UTF-8");
        // System.getProperty gives null when djcp20.store is unset, and new File(null) then throws
        // NullPointerException, so the example needs -Ddjcp20.store set.
        new File(System.getProperty("djcp20.store")).mkdirs();
        Security.addProvider(new DIGTProvider());

        MessageDigest md = MessageDigest.getInstance("GOST3411", "DIGT");
        System.out.println("GOST R 34.11-94:   " + new String(Hex.encode(md.digest(text))));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("GOST3410EL", "DIGT");
        kpg.initialize(new GOST3410KeyGenParameterSpec("example", "1234"));
        KeyPair pair = kpg.generateKeyPair();
        System.out.println("key pair in container: " + pair.getPrivate().getAlgorithm() + " "
            + new File(System.getProperty("djcp20.store"), "example"));

        Signature signature = Signature.getInstance("GOST3411withECGOST3410", "DIGT");
        signature.initSign(pair.getPrivate());
        signature.update(text);
        byte[] sig = signature.sign();
        System.out.println("signature:         " + new String(Hex.encode(sig)));

        signature.initVerify(pair.getPublic());
        signature.update(text);
        System.out.println("verified:          " + signature.verify(sig));
    }
}
