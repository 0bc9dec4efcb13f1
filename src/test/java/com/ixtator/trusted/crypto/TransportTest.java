/*
 * Tests session-key transport between GOST Diffie-Hellman key pairs and CMS enveloped messages for
 * a GOST 2001 certificate. Key pairs come from the DIGT provider and live in named containers in a
 * temporary store. In the first test, an agreement built from the sender's private key and the
 * receiver's public key exports a wrapped session key. The receiver's agreement unwraps it to
 * decrypt CFB data, and a third party's agreement cannot. The second test encrypts with the JNI
 * entry point for a certificate in a PKCS#12 file, then decrypts with the Java content reader and
 * with openssl.
 */
package com.ixtator.trusted.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.OpenSSL;
import com.ixtator.trusted.crypto.agreement.GOSTDHAgreement;
import com.ixtator.trusted.crypto.engines.GOST28147Engine;
import com.ixtator.trusted.crypto.params.GOST3410ELPrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410KeyGenParameterSpec;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410PublicKeyParameters;
import com.ixtator.trusted.jce.provider.DIGTProvider;
import com.ixtator.trusted.jce.provider.JDKGOST3410ELPrivateKey;
import com.ixtator.trusted.jni.cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;

/** Session-key transport and CMS message encryption. */
class TransportTest
{
    /**
     * One directory shared by the whole class; it exists before setUp runs, so setUp can point the
     * container store at it.
     */
    @TempDir
    static File store;

    /**
     * Exactly 24 bytes, three whole 8-byte blocks, so cfb leaves nothing unprocessed.
     */
    static final byte[] DATA = "twenty-four bytes here!!".getBytes();

    @BeforeAll
    static void setUp()
    {
        // Must be set before the first key generation so that containers are created in the
        // temporary store.
        System.setProperty("djcp20.store", store.getPath());
        Security.addProvider(new DIGTProvider());
    }

    /**
     * The private key of the returned pair refers to the named container, which the agreements
     * below use.
     */
    static KeyPair dh(String container) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("GOSTDH", "DIGT");
        kpg.initialize(new GOST3410KeyGenParameterSpec(container));
        return kpg.generateKeyPair();
    }

    /** The light-weight public key of an X.509 GOST R 34.10-94 key. */
    static GOST3410PublicKeyParameters lightweight(PublicKey key) throws Exception
    {
        // The light-weight agreement needs raw key bytes and parameter OIDs rather than a JCE key,
        // so the X.509 encoding is parsed here.
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(key.getEncoded()).readObject());
        ASN1Sequence p = ASN1Sequence.getInstance(info.getAlgorithmId().getParameters());
        // The algorithm parameters are a sequence whose first two elements are OIDs; both go into
        // the light-weight parameters together with the public-key octets.
        return new GOST3410PublicKeyParameters(((DEROctetString)info.getPublicKey()).getOctets(), new GOST3410Parameters(
            ((DERObjectIdentifier)p.getObjectAt(0)).getId(), ((DERObjectIdentifier)p.getObjectAt(1)).getId()));
    }

    static byte[] cfb(boolean encrypt, GOSTSessionKey key, byte[] in)
    {
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(encrypt, key);
        // The IV comes from the session key itself, so both sides get the same IV from the
        // imported key.
        engine.setMode("CFB", key.getKP_IV());
        byte[] out = new byte[in.length];
        // Processes in.length / 8 blocks: 24 / 8 = 3 here; any tail shorter than 8 bytes would
        // stay zero in out.
        engine.processBlocks(in, 0, out, 0, in.length / 8);
        return out;
    }

    @Test
    void sessionKeyTravelsBetweenKeyPairs() throws Exception
    {
        KeyPair sender = dh("sender"), receiver = dh("receiver"), third = dh("third");

        GOSTDHAgreement out = new GOSTDHAgreement();
        out.init(sender.getPrivate());
        // Exporting before calculateAgreement has been called must throw.
        assertThrows(IllegalArgumentException.class, () -> out.exportSessionKey(new GOSTSessionKey()));
        out.calculateAgreement(lightweight(receiver.getPublic()));
        // The sender imports its own export and encrypts with that, so both ends use the key as it
        // crosses the wire.
        byte[] wire = out.exportSessionKey(new GOSTSessionKey());
        byte[] encrypted = cfb(true, out.importSessionKey(wire), DATA);
        // Guards against a cipher that returns its input unchanged.
        assertFalse(java.util.Arrays.equals(DATA, encrypted));

        GOSTDHAgreement in = new GOSTDHAgreement();
        in.init(receiver.getPrivate());
        // The receiver pairs its private key with the sender's public key, reaching the same
        // shared secret from the other side.
        in.calculateAgreement(lightweight(sender.getPublic()));
        assertArrayEquals(DATA, cfb(false, in.importSessionKey(wire), encrypted));

        GOSTDHAgreement other = new GOSTDHAgreement();
        other.init(third.getPrivate());
        other.calculateAgreement(lightweight(sender.getPublic()));
        // A third key pair gives a different shared secret, so unwrapping the same bytes must
        // fail.
        assertThrows(RuntimeException.class, () -> other.importSessionKey(wire));
    }

    @Test
    void messagesEncryptForCertificateInPfx() throws Exception
    {
        OpenSSL.run(store, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", "cmsuser",
            "-out", "cmsuser.crt", "-subj", "/CN=cms user", "-days", "30");
        OpenSSL.run(store, "pkcs12", "-export", "-inkey", "cmsuser", "-in", "cmsuser.crt", "-passout", "pass:", "-out", "cmsuser.p12");
        // Produces a DER message, as the openssl call with -inform DER below relies on.
        byte[] enveloped = cipher.jni_CPEncryptMessage(DATA, new int[0], Files.readAllBytes(new File(store, "cmsuser.p12").toPath()));

        // Null PIN: the key was written with -nodes.
        JDKGOST3410ELPrivateKey key = new JDKGOST3410ELPrivateKey(new GOST3410ELPrivateKeyParameters("cmsuser", null));
        assertArrayEquals(DATA, cipher.getGOSTContent(key, "DIGT", new DataInputStream(new ByteArrayInputStream(enveloped))));
        // a stream that has only part of the message available at first, as a network stream
        int half = enveloped.length / 2;
        // The message is split at half = length / 2 across two streams, so the reader must keep
        // reading across the boundary.
        assertArrayEquals(DATA, cipher.getGOSTContent(key, "DIGT", new DataInputStream(new SequenceInputStream(
            new ByteArrayInputStream(enveloped, 0, half), new ByteArrayInputStream(enveloped, half, enveloped.length - half)))));

        Files.write(new File(store, "enveloped.der").toPath(), enveloped);
        // openssl must decrypt the same bytes to the same plaintext.
        OpenSSL.run(store, "cms", "-decrypt", "-inform", "DER", "-in", "enveloped.der", "-inkey", "cmsuser", "-out", "plain");
        assertArrayEquals(DATA, Files.readAllBytes(new File(store, "plain").toPath()));

        // Same parameter set as cmsuser but an unrelated key, so decryption must fail.
        OpenSSL.run(store, "genpkey", "-algorithm", "gost2001", "-pkeyopt", "paramset:A", "-out", "stranger");
        JDKGOST3410ELPrivateKey stranger = new JDKGOST3410ELPrivateKey(new GOST3410ELPrivateKeyParameters("stranger", null));
        assertThrows(RuntimeException.class,
            () -> cipher.getGOSTContent(stranger, "DIGT", new DataInputStream(new ByteArrayInputStream(enveloped))));
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A non-GOST key must be rejected with a CMSException rather than a runtime error.
        assertThrows(CMSException.class,
            () -> cipher.getGOSTContent(rsa.getPrivate(), "DIGT", new DataInputStream(new ByteArrayInputStream(enveloped))));
    }
}
