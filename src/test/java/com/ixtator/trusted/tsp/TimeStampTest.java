/*
 * Checks time-stamp tokens made two ways: locally, by signing with a TSA key held in a store
 * container, and online, by a TSA process started from tsa.py that answers over HTTP. setUp has
 * openssl make GOST 2001 key pairs and certificates in one temporary directory that serves as the
 * provider's store, and puts the local TSA certificate into CurrentUser/Root. Tests read keys and
 * certificates back through container and cert. Trust in the online TSA depends on which
 * certificates sit in Root at the moment of each call, so the steps of stampsLocallyAndOnline must
 * run in their fixed order.
 */
package com.ixtator.trusted.tsp;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.OpenSSL;
import com.ixtator.trusted.crypto.params.GOST3410ELPrivateKeyParameters;
import com.ixtator.trusted.jce.provider.DIGTProvider;
import com.ixtator.trusted.jce.provider.JDKGOST3410ELPrivateKey;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Time stamps, made locally with a TSA key in a container and online by the stand-in TSA. */
class TimeStampTest
{
    /**
     * Static, so one directory is shared by every test in the class; it holds the key files, the
     * certificates and the Root store.
     */
    @TempDir
    static File store;
    static Process tsa;
    static String tsaUrl;

    static final byte[] DATA = "data to stamp".getBytes();

    @BeforeAll
    static void setUp() throws Exception
    {
        // Points the store at the temporary directory, so a container name such as tsa resolves to
        // the key file openssl writes there, and trust anchors are read from CurrentUser/Root
        // beneath it.
        System.setProperty("djcp20.store", store.getPath());
        Security.addProvider(new DIGTProvider());
        // The TSA certificate gets extendedKeyUsage timeStamping marked critical, as RFC 3161
        // requires of a TSA certificate; the signer certificate below gets no such extension.
        Files.writeString(new File(store, "ext.cnf").toPath(), "[ext]\nextendedKeyUsage = critical,timeStamping\n");
        // The key goes to a file named tsa with no extension, the same name container("tsa") later
        // uses.
        OpenSSL.run(store, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", "tsa",
            "-out", "tsa.crt", "-subj", "/CN=local TSA", "-days", "30", "-config", "ext.cnf", "-extensions", "ext");
        OpenSSL.run(store, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", "signer",
            "-out", "signer.crt", "-subj", "/CN=signer", "-days", "30");
        // the local TSA's certificate is a trust anchor
        new File(store, "CurrentUser/Root").mkdirs();
        // Copying rather than moving keeps tsa.crt in the store directory, where cert("tsa") reads
        // it.
        Files.copy(new File(store, "tsa.crt").toPath(), new File(store, "CurrentUser/Root/tsa.crt").toPath());

        // The TSA process keeps its files in tsa-online, and its stderr is passed through to the
        // test output; its stdout is read next for the port.
        tsa = new ProcessBuilder("python3", "stubs/tsa/tsa.py", new File(store, "tsa-online").getPath())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first line of output is read, and the call blocks until the process prints it.
        String line = new BufferedReader(new InputStreamReader(tsa.getInputStream())).readLine();
        // A null line means the process closed its output without printing, so no URL can be
        // built.
        assertNotNull(line, "the stand-in TSA did not start");
        tsaUrl = "http://127.0.0.1:" + line.split(" ")[1] + "/";
    }

    @AfterAll
    static void stopTsa()
    {
        // Ends the TSA process so it does not outlive the test run.
        tsa.destroy();
    }

    /**
     * Reads name.crt from the store directory as an X.509 certificate; openssl wrote it in PEM.
     */
    static X509Certificate cert(String name) throws Exception
    {
        try (FileInputStream in = new FileInputStream(new File(store, name + ".crt")))
        {
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Refers to a key by its container name in the store, such as tsa or signer, matching the
     * -keyout names used in setUp.
     */
    static PrivateKey container(String name)
    {
        return new JDKGOST3410ELPrivateKey(new GOST3410ELPrivateKeyParameters(name, null));
    }

    @Test
    void stampsLocallyAndOnline() throws Exception
    {
        TSPHelper helper = new TSPHelper(new CMSProcessableByteArray(DATA));
        // The imprint must equal a GOST3411 digest of DATA computed through the DIGT provider.
        assertArrayEquals(MessageDigest.getInstance("GOST3411", "DIGT").digest(DATA), helper.getDataImprint());

        TimeStampToken local = helper.getTimeStampLocal(container("tsa"), cert("signer"), cert("tsa"));
        assertArrayEquals(helper.getDataImprint(), local.getTimeStampInfo().getMessageImprintDigest());
        // Passes without throwing because tsa.crt was put in Root during setUp.
        TSPHelper.validateCert(local);

        // the online TSA's self-issued certificate is trusted only once it is in the Root store
        assertThrows(TSPValidationException.class, () -> helper.getTimeStampOnline(tsaUrl));
        // tsa-online/tsa.crt is the certificate the TSA process keeps in the directory it was
        // given at start.
        Files.copy(new File(store, "tsa-online/tsa.crt").toPath(), new File(store, "CurrentUser/Root/tsa-online.crt").toPath());
        TimeStampToken online = helper.getTimeStampOnline(tsaUrl);
        assertArrayEquals(helper.getDataImprint(), online.getTimeStampInfo().getMessageImprintDigest());
        // getCertificates(null) returns every certificate in the token, and the first one must
        // carry the online TSA's subject name.
        assertEquals("CN=Stand-in TSA", ((X509Certificate)online.getCertificatesAndCRLs("Collection", "DIGT")
            .getCertificates(null).iterator().next()).getSubjectX500Principal().getName());
        // Nothing listens on port 1, so the call fails while connecting, with an IOException
        // rather than a validation error.
        assertThrows(IOException.class, () -> helper.getTimeStampOnline("http://127.0.0.1:1/"));

        AttributeTable attr = TSPHelper.convertToAttr(local);
        // convertToAttr must store the token's full encoding as the first value of the attribute
        // under this OID.
        assertArrayEquals(local.getEncoded(),
            attr.get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.20")).getAttrValues().getObjectAt(0).getDERObject().getEncoded());
    }

    /**
     * Signs DATA with the signer container, with DATA encapsulated and the caller's signed
     * attributes, and returns the one SignerInformation after checking its signature against
     * signer.crt.
     */
    static SignerInformation signer(AttributeTable signedAttributes) throws Exception
    {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(container("signer"), cert("signer"), CMSSignedDataGenerator.DIGEST_GOST3411, signedAttributes, null);
        CMSSignedData signed = gen.generate(new CMSProcessableByteArray(DATA), true, "DIGT");
        SignerInformation si = (SignerInformation)signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(si.verify(cert("signer"), "DIGT"));
        return si;
    }

    @Test
    void verifiesTheStampInSignedAttributes() throws Exception
    {
        TSPHelper helper = new TSPHelper(new CMSProcessableByteArray(DATA));
        TimeStampToken token = helper.getTimeStampLocal(container("tsa"), cert("signer"), cert("tsa"));
        SignerInformation stamped = signer(TSPHelper.convertToAttr(token));

        // verifySigner must find the token in the signed attributes and return it byte for byte as
        // it was placed there.
        assertArrayEquals(token.getEncoded(), helper.verifySigner(stamped).getEncoded());
        // A signer whose attribute table is empty carries no token, and verifySigner returns null
        // rather than throwing.
        assertNull(helper.verifySigner(signer(new AttributeTable(new java.util.Hashtable()))));
        TSPHelper other = new TSPHelper(new CMSProcessableByteArray("other data".getBytes()));
        // The token's imprint was made over DATA, so a helper built over other data must reject
        // it.
        assertThrows(TSPValidationException.class, () -> other.verifySigner(stamped));
    }
}
