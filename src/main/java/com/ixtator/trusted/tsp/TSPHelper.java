/*
 * Computes a GOST R 34.11 digest of CMS content and uses it as the message imprint for time-stamp
 * tokens, which are either built locally with a supplied key or fetched from a TSA URL, and checks
 * tokens found in a signer's signed attributes. The constructor fills dataImprint, and every token
 * method reads it, so other content needs setDataImprint first. The token paths end in
 * validateCert, which checks the token's signature against a certificate carried inside it.
 * convertToAttr wraps a token as a content-timestamp attribute, the same OID verifySigner reads
 * back.
 */
package com.ixtator.trusted.tsp;

import com.ixtator.trusted.util.addon.util4php;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TSPHelper {

    /**
     * Digest from the latest setDataImprint call, shared state for both token-producing methods
     * and verifySigner.
     */
    private byte [] dataImprint;

    public TSPHelper (CMSProcessable content) throws IOException, GeneralSecurityException, CMSException {
        setDataImprint(content);
    }

    public byte[] getDataImprint() {
        return dataImprint;
    }

    public void setDataImprint(CMSProcessable content) throws IOException, GeneralSecurityException, CMSException {
        MessageDigest messageDigest = MessageDigest.getInstance("GOST3411", "DIGT");
        // The content is streamed through a DigestOutputStream into a sink that discards bytes, so
        // only the digest is kept and the content is never buffered.
        OutputStream nullStream = new OutputStream() {
            @Override
            public void write(int b) {
                // do nothing
            }
        };
        OutputStream digestStream = new DigestOutputStream(nullStream, messageDigest);
        content.write(digestStream);
        digestStream.close();
        this.dataImprint = messageDigest.digest();
    }

    /**
     * Every failure, whether no certificates (next() on an empty iterator throws), a bad signature
     * or a null from searchCertRoot, ends as the same exception with one message and no cause
     * attached.
     */
    public static void validateCert(TimeStampToken tsToken) throws TSPValidationException {
        TSPValidationException tspExc = new TSPValidationException("Invalid or absent TSA certificate");
        try {
            Collection certificates = tsToken.getCertificatesAndCRLs("Collection", "DIGT").getCertificates(null);
            // Only the first certificate returned is treated as the TSA certificate.
            X509Certificate tsaCert = (X509Certificate) certificates.iterator().next();
            tsToken.validate(tsaCert, "DIGT");
            if (util4php.searchCertRoot(tsaCert) == null) throw tspExc;
        } catch (Exception e) {
            throw tspExc;
        }
    }

    public TimeStampToken getTimeStampLocal (PrivateKey privateKey, X509Certificate signerCert, X509Certificate tsaCert) throws GeneralSecurityException, TSPException, IOException {
        // The policy OID is fixed, so every local token carries "1.2".
        String tsaPolicyId = "1.2";
        TimeStampTokenGenerator tsTokenGen = new TimeStampTokenGenerator(privateKey, tsaCert, TSPAlgorithms.GOST3411, tsaPolicyId);
        // Both certificates go into the token's store, which is where validateCert later looks for
        // the TSA certificate.
        List csAndCrlList = new ArrayList();
        csAndCrlList.add(tsaCert);
        csAndCrlList.add(signerCert);
        CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(csAndCrlList), "DIGT");
        tsTokenGen.setCertificatesAndCRLs(certs);
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        // Asking for certificates makes the token embed them; validateCert depends on that.
        reqGen.setCertReq(true);
        TimeStampRequest req = reqGen.generate(TSPAlgorithms.GOST3411, dataImprint, BigInteger.valueOf(new Random().nextLong()));
        // The generator accepts only the GOST3411 OID, matching the request built just above.
        TimeStampResponseGenerator tsResponseGen = new TimeStampResponseGenerator(tsTokenGen, TSPAlgorithms.ALLOWED);
        // The serial number is a random non-negative value of up to 64 bits, so serials are not
        // sequential.
        TimeStampResponse tsResponse = tsResponseGen.generate(req, new BigInteger(64, new Random()), new Date(), "DIGT");

        // Re-parsing the encoded response makes the token come from bytes, as it would from a
        // server.
        tsResponse = new TimeStampResponse(tsResponse.getEncoded());
        TimeStampToken tsToken = tsResponse.getTimeStampToken();

        validateCert(tsToken);
        return tsToken;
    }

    public TimeStampToken getTimeStampOnline (String url) throws  IOException, TSPException {

        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        reqGen.setCertReq(true);

        // The nonce lets tsResponse.validate reject a response not produced for this request.
        BigInteger nonce = BigInteger.valueOf(new Random().nextLong());

        TimeStampRequest request = reqGen.generate(TSPAlgorithms.GOST3411, dataImprint, nonce);

        URL serUrl = new URL(url);
        URLConnection connection = serUrl.openConnection();
        // The DER request is written as the body with the time-stamp query content type.
        connection.setDoOutput(true);
        connection.addRequestProperty("Content-Type", "application/timestamp-query");
        OutputStream crOut = connection.getOutputStream();
        crOut.write(request.getEncoded());
        crOut.flush();

        InputStream in = connection.getInputStream();
        TimeStampResponse tsResponse = new TimeStampResponse(in);

        TimeStampToken tsToken = tsResponse.getTimeStampToken();
        // Checks the response against the request, throwing TSPException on a mismatch such as a
        // different imprint or nonce.
        tsResponse.validate(request);

        validateCert(tsToken);

        return tsToken;
    }

    /**
     * Used both to write the attribute in convertToAttr and to look it up in verifySigner.
     */
    private static final String id_aa_ets_contentTimestamp = "1.2.840.113549.1.9.16.2.20";

    public static AttributeTable convertToAttr(TimeStampToken tsToken) throws IOException {
        // The encoded token is read back as one ASN.1 object so it can be the sole value in the
        // attribute's set.
        DERObject asn1Obj = (new ASN1InputStream(tsToken.getEncoded())).readObject();
        DERSet tsCurr = new DERSet(asn1Obj);
        Attribute tsAtt = new Attribute(new DERObjectIdentifier(id_aa_ets_contentTimestamp), tsCurr);
        DEREncodableVector unsAttSet = new DEREncodableVector();
        unsAttSet.add(tsAtt);
        return new AttributeTable(unsAttSet);
    }

    /**
     * Returns null when the signer has no content-timestamp attribute; a missing signed-attribute
     * table or malformed token is reported as invalid timestamp data.
     */
    public TimeStampToken verifySigner(SignerInformation signerInf) throws TSPValidationException {
        TSPValidationException tspExc = new TSPValidationException("Invalid timestamp data");
        TimeStampToken ts;
        try {
            AttributeTable signedAttr = signerInf.getSignedAttributes();
            Attribute timeStampAttr = signedAttr.get(new DERObjectIdentifier(id_aa_ets_contentTimestamp));
            if (timeStampAttr == null) return null;
            // Only the first value of the attribute is decoded as the token.
            CMSSignedData tsd = new CMSSignedData(timeStampAttr.getAttrValues().getObjectAt(0).getDERObject().getEncoded());
            ts = new TimeStampToken(tsd);
        } catch (Exception e) {
            throw tspExc;
        }

        // The stored imprint must come from the same content that was signed, or an otherwise
        // valid token is rejected here.
        if (!Arrays.equals(dataImprint, ts.getTimeStampInfo().getMessageImprintDigest())) throw new TSPValidationException("Invalid message imprint digest");
        validateCert(ts);
        return ts;
    }

}
