/*
 * Fills the provider's property table in its constructor. Each service name maps to a class name
 * that the JCA loads by reflection when getInstance asks "DIGT" for that algorithm, and each alias
 * maps an OID or other name to a service name registered here.
 */
package com.ixtator.trusted.jce.provider;

import java.security.Provider;

/**
 * The JCE provider "DIGT": GOST hashes, key pairs in containers, GOST signatures, the collection
 * certificate store and the GOST TLS context.
 */
public final class DIGTProvider
    extends Provider
{
    private static final String PACKAGE = "com.ixtator.trusted.jce.provider.";

    public DIGTProvider()
    {
        super("DIGT", "1.0", "DIGT GOST security provider");

        for (String digest : new String[]{ "GOST3411", "GOST3411v12256", "GOST3411v12512" })
        {
            // Digests map to nested classes of JDKMessageDigest named like the algorithm, for
            // example MessageDigest.GOST3411 to JDKMessageDigest$GOST3411.
            put("MessageDigest." + digest, PACKAGE + "JDKMessageDigest$" + digest);
        }
        put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST3411");
        put("Alg.Alias.MessageDigest.GOST3411-2012-256", "GOST3411v12256");
        put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.2", "GOST3411v12256");
        put("Alg.Alias.MessageDigest.GOST3411-2012-512", "GOST3411v12512");
        put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.3", "GOST3411v12512");

        for (String generator : new String[]{ "GOST3410", "GOST3410EL", "GOST3410v12256", "GOST3410v12512",
            "GOSTDH", "GOSTECDH", "GOSTv12256DH", "GOSTv12512DH" })
        {
            put("KeyPairGenerator." + generator, PACKAGE + "JDKKeyPairGenerator$" + generator);
        }

        signature("GOST3411withGOST3410", "GOST3410", "1.2.643.2.2.4");
        signature("GOST3411withECGOST3410", "GOST3410EL", "1.2.643.2.2.3");
        signature("GOST3411v12256withGOST3410v12256", "GOST3410v12256", "1.2.643.7.1.1.3.2");
        signature("GOST3411v12512withGOST3410v12512", "GOST3410v12512", "1.2.643.7.1.1.3.3");

        put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
        put("CertificateFactory.X.509", "org.bouncycastle.jce.provider.JDKX509CertificateFactory");
        put("SSLContext.GostTLS", "com.ixtator.trusted.jsse.provider.DigtSSLContext");
    }

    /**
     * Registers one signature under its name, its bare OID and the "OID." prefixed form, all
     * resolving to the JDKGOST3410Signer nested class named by spi, so GOST3411withECGOST3410 is
     * also found as 1.2.643.2.2.3.
     */
    private void signature(String name, String spi, String oid)
    {
        put("Signature." + name, PACKAGE + "JDKGOST3410Signer$" + spi);
        put("Alg.Alias.Signature." + oid, name);
        put("Alg.Alias.Signature.OID." + oid, name);
    }
}
