/*
 * Tests the DIGT key pair generators, GOST signatures and the private-key encoding. Each generated
 * key pair lives in a container file in a temporary store. Public keys must carry the expected
 * algorithm and parameter OIDs, and private keys carry the container name and PIN through their
 * encoding, which is checked by tag and CRC. signAndVerify runs one signature family first through
 * its light-weight generator and signer, including a wrong PIN, and then through the provider's
 * Signature. The last test exchanges containers, signatures and certificates with openssl.
 */
package com.ixtator.trusted.jce;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.OpenSSL;
import com.ixtator.trusted.crypto.GOST3410;
import com.ixtator.trusted.crypto.generators.GOST3410ELKeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOST3410KeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOST3410v12256KeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOST3410v12512KeyPairGenerator;
import com.ixtator.trusted.crypto.params.GOST3410ELPrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410KeyGenParameterSpec;
import com.ixtator.trusted.crypto.params.GOST3410KeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12256PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOSTKeyGenerationParameters;
import com.ixtator.trusted.crypto.signers.GOST3410ELSigner;
import com.ixtator.trusted.crypto.signers.GOST3410Signer;
import com.ixtator.trusted.crypto.signers.GOST3410v12256Signer;
import com.ixtator.trusted.crypto.signers.GOST3410v12512Signer;
import com.ixtator.trusted.jce.interfaces.GOST3410PrivateKey;
import com.ixtator.trusted.jce.provider.DIGTProvider;
import com.ixtator.trusted.jce.spec.GOST3410PrivateKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.CipherParameters;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Supplier;

/** Key pairs in containers and GOST signatures. */
class KeysAndSignaturesTest
{
    /**
     * Shared by all tests; keys, openssl files and containers all go here.
     */
    @TempDir
    static File store;

    static final byte[] MESSAGE = "message to sign".getBytes();

    @BeforeAll
    static void setUp()
    {
        // Set before any generator runs so that container files land in the temporary store.
        System.setProperty("djcp20.store", store.getPath());
        Security.addProvider(new DIGTProvider());
    }

    /**
     * A null pin selects the container-only spec; any other value also stores the PIN.
     */
    static KeyPair generate(String algorithm, String container, String pin) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "DIGT");
        kpg.initialize(pin == null ? new GOST3410KeyGenParameterSpec(container) : new GOST3410KeyGenParameterSpec(container, pin));
        return kpg.generateKeyPair();
    }

    @Test
    void keyPairsLiveInContainers() throws Exception
    {
        // Each row holds a generator name, the expected algorithm OID of its public key, the
        // expected first parameter OID and the expected public-key length in bytes; signing and DH
        // names are paired and share all three.
        String[][] cases = {
            { "GOST3410", "1.2.643.2.2.20", "1.2.643.2.2.32.2", "128" },
            { "GOSTDH", "1.2.643.2.2.20", "1.2.643.2.2.32.2", "128" },
            { "GOST3410EL", "1.2.643.2.2.19", "1.2.643.2.2.35.1", "64" },
            { "GOSTECDH", "1.2.643.2.2.19", "1.2.643.2.2.35.1", "64" },
            { "GOST3410v12256", "1.2.643.7.1.1.1.1", "1.2.643.2.2.35.1", "64" },
            { "GOSTv12256DH", "1.2.643.7.1.1.1.1", "1.2.643.2.2.35.1", "64" },
            { "GOST3410v12512", "1.2.643.7.1.1.1.2", "1.2.643.7.1.2.1.2.1", "128" },
            { "GOSTv12512DH", "1.2.643.7.1.1.1.2", "1.2.643.7.1.2.1.2.1", "128" } };
        for (String[] c : cases)
        {
            for (String pin : new String[]{ null, "1234" })
            {
                // String concatenation turns a null pin into "null", giving containers such as
                // GOST3410-null and GOST3410-1234.
                String container = c[0] + "-" + pin;
                KeyPair pair = generate(c[0], container, pin);
                // Generation must leave a container file named after the container.
                assertTrue(new File(store, container).isFile(), container);
                SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(new org.bouncycastle.asn1.ASN1InputStream(pair.getPublic().getEncoded()).readObject());
                assertEquals(c[1], info.getAlgorithmId().getObjectId().getId());
                ASN1Sequence params = ASN1Sequence.getInstance(info.getAlgorithmId().getParameters());
                assertEquals(c[2], ((DERObjectIdentifier)params.getObjectAt(0)).getId());
                // Raw public-key length, e.g. 64 bytes for GOST3410EL and 128 for GOST3410v12512.
                assertEquals(Integer.parseInt(c[3]), ((DEROctetString)info.getPublicKey()).getOctets().length);
                // The private key's X is the container name, not a number.
                assertEquals(container, ((GOST3410PrivateKey)pair.getPrivate()).getX());
                // Re-parsing the encoding must recover the container name and PIN; without a PIN
                // the code is "" and isNeedPinCode is false.
                GOST3410PrivateKeySpec spec = new GOST3410PrivateKeySpec(pair.getPrivate().getEncoded());
                assertEquals(container, spec.getX());
                assertEquals(pin == null ? "" : pin, spec.getPinCode());
                assertEquals(pin != null, spec.isNeedPinCode());
            }
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("GOST3410EL", "DIGT");
        // Both an elliptic-curve and a DH generator must reject a plain ECGenParameterSpec.
        assertThrows(InvalidAlgorithmParameterException.class, () -> kpg.initialize(new ECGenParameterSpec("A")));
        KeyPairGenerator dh = KeyPairGenerator.getInstance("GOSTDH", "DIGT");
        assertThrows(InvalidAlgorithmParameterException.class, () -> dh.initialize(new ECGenParameterSpec("A")));
    }

    @Test
    void privateKeyEncodingIsChecked() throws Exception
    {
        byte[] encoded = generate("GOST3410EL", "encoding", "pin").getPrivate().getEncoded();
        byte[] badTag = encoded.clone();
        // Overwriting the first byte makes the tag check fail, and its message must be the tag
        // error, not the CRC error.
        badTag[0] = 0x30;
        RuntimeException tag = assertThrows(RuntimeException.class, () -> new GOST3410PrivateKeySpec(badTag));
        assertEquals("Byte array not member of GOST3410PrivateKeySpec.", tag.getMessage());
        byte[] badCrc = encoded.clone();
        // Flipping the lowest bit of the last byte must be caught as a CRC failure.
        badCrc[badCrc.length - 1] ^= 1;
        RuntimeException e = assertThrows(RuntimeException.class, () -> new GOST3410PrivateKeySpec(badCrc));
        assertEquals("Bad CRC object. Key is invalid.", e.getMessage());
    }

    /**
     * Lets each family pass its private-key constructor (container, PIN, parameters) as a method
     * reference.
     */
    interface PrivateParams
    {
        CipherParameters make(String x, String pin, GOST3410Parameters p);
    }

    /**
     * Generator and signer supplier must belong to the same family; algorithm names both the
     * light-weight container and the provider key algorithm.
     */
    static void signAndVerify(AsymmetricCipherKeyPairGenerator generator, Supplier<GOST3410> signers, PrivateParams withPin,
        String algorithm, String signature) throws Exception
    {
        // light-weight generator and signer
        generator.init(new GOSTKeyGenerationParameters("lw-" + algorithm, "secret"));
        // The light-weight key goes into container lw-<algorithm> with PIN "secret".
        AsymmetricCipherKeyPair lw = generator.generateKeyPair();
        GOST3410 signer = signers.get();
        signer.init(true, lw.getPrivate());
        byte[] sig1 = signer.generateSignature(MESSAGE);
        // Two signatures from one initialized signer show that it can sign more than once.
        byte[] sig2 = signer.generateSignature("second".getBytes());
        GOST3410 verifier = signers.get();
        verifier.init(false, lw.getPublic());
        assertTrue(verifier.verifySignature(MESSAGE, sig1), algorithm);
        assertTrue(verifier.verifySignature("second".getBytes(), sig2), algorithm);
        // A valid signature over other data must not verify.
        assertFalse(verifier.verifySignature("changed".getBytes(), sig1), algorithm);
        // a wrong PIN for the container fails
        GOST3410 wrong = signers.get();
        GOST3410Parameters parameters = ((GOST3410KeyParameters)lw.getPrivate()).getParameters();
        // Names the same container as the generated key but with a wrong PIN.
        CipherParameters wrongKey = withPin.make("lw-" + algorithm, "wrong", parameters);
        // Two parameter objects built from equal inputs must compare equal.
        assertEquals(wrongKey, withPin.make("lw-" + algorithm, "wrong", parameters), algorithm);
        wrong.init(true, wrongKey);
        // The wrong PIN only shows up when signing, not at init.
        assertThrows(RuntimeException.class, () -> wrong.generateSignature(MESSAGE), algorithm);

        // the same through the provider
        KeyPair pair = generate(algorithm, "jce-" + algorithm, null);
        Signature s = Signature.getInstance(signature, "DIGT");
        s.initSign(pair.getPrivate());
        s.update(MESSAGE);
        byte[] sig = s.sign();
        // initVerify starts a fresh verification with no data left over from signing.
        s.initVerify(pair.getPublic());
        s.update(MESSAGE);
        assertTrue(s.verify(sig), signature);
        // Feeds the message without its first byte, so the same signature must fail.
        s.update(MESSAGE, 1, MESSAGE.length - 1);
        assertFalse(s.verify(sig), signature);
    }

    @Test
    void signersSignAndVerify() throws Exception
    {
        // One call per family: generator, signer, private-key constructor, provider key algorithm
        // and provider signature algorithm.
        signAndVerify(new GOST3410KeyPairGenerator(), GOST3410Signer::new, GOST3410PrivateKeyParameters::new,
            "GOST3410", "GOST3411withGOST3410");
        signAndVerify(new GOST3410ELKeyPairGenerator(), GOST3410ELSigner::new, GOST3410ELPrivateKeyParameters::new,
            "GOST3410EL", "GOST3411withECGOST3410");
        signAndVerify(new GOST3410v12256KeyPairGenerator(), GOST3410v12256Signer::new, GOST3410v12256PrivateKeyParameters::new,
            "GOST3410v12256", "GOST3411v12256withGOST3410v12256");
        signAndVerify(new GOST3410v12512KeyPairGenerator(), GOST3410v12512Signer::new, GOST3410v12512PrivateKeyParameters::new,
            "GOST3410v12512", "GOST3411v12512withGOST3410v12512");
    }

    @Test
    void interoperatesWithOpenssl() throws Exception
    {
        // a container made by openssl signs here; openssl verifies the signature
        OpenSSL.run(store, "genpkey", "-algorithm", "gost2001", "-pkeyopt", "paramset:A", "-out", "ossl2001");
        OpenSSL.run(store, "pkey", "-in", "ossl2001", "-pubout", "-out", "ossl2001.pub");
        GOST3410ELSigner signer = new GOST3410ELSigner();
        signer.init(true, new GOST3410ELPrivateKeyParameters("ossl2001", null));
        Files.write(new File(store, "msg").toPath(), MESSAGE);
        Files.write(new File(store, "msg.sig").toPath(), signer.generateSignature(MESSAGE));
        // openssl checks the signature over the file msg with the public key it exported, and
        // prints "Verified OK" on success.
        String out = OpenSSL.run(store, "dgst", "-md_gost94", "-verify", "ossl2001.pub", "-signature", "msg.sig", "msg");
        assertTrue(out.contains("Verified OK"), out);

        // certificates that openssl signs verify here, and a changed signature does not
        for (String alg : new String[]{ "gost2001", "gost2012_256", "gost2012_512" })
        {
            // Self-signed DER certificates for each of the three algorithms.
            OpenSSL.run(store, "req", "-x509", "-newkey", alg, "-pkeyopt", "paramset:A", "-nodes", "-keyout", alg + ".key",
                "-out", alg + ".crt", "-outform", "DER", "-subj", "/CN=" + alg, "-days", "30");
            byte[] der = Files.readAllBytes(new File(store, alg + ".crt").toPath());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(der));
            // verify throws if the signature does not check, so a normal return is the pass.
            cert.verify(cert.getPublicKey(), "DIGT");
            // The signature value ends the DER certificate, so flipping a bit five bytes from the
            // end corrupts the signature itself.
            der[der.length - 5] ^= 1;
            X509Certificate bad = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(der));
            // The corrupted certificate still parses but must fail verification.
            assertThrows(SignatureException.class, () -> bad.verify(bad.getPublicKey(), "DIGT"), alg);
        }
    }
}
