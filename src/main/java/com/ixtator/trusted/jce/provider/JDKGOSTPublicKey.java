package com.ixtator.trusted.jce.provider;

import com.ixtator.trusted.crypto.params.GOST3410KeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * The part the GOST R 34.10 public keys share: the light-weight key, the algorithm and the X.509
 * encoding (the key octets little-endian in an OCTET STRING, the parameter-set OIDs as the
 * algorithm's parameters).
 */
abstract class JDKGOSTPublicKey
    implements PublicKey
{
    private final String algorithm;
    private final String oid;
    private final byte[] y;
    final GOST3410KeyParameters params;

    JDKGOSTPublicKey(String algorithm, String oid, byte[] y, GOST3410KeyParameters params)
    {
        this.algorithm = algorithm;
        this.oid = oid;
        this.y = y;
        this.params = params;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        GOST3410Parameters p = params.getParameters();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new DERObjectIdentifier(oid),
            new DERSequence(new ASN1Encodable[]{ new DERObjectIdentifier(p.getP1()), new DERObjectIdentifier(p.getP2()) }));
        return new SubjectPublicKeyInfo(alg, new DEROctetString(y)).getDEREncoded();
    }

    /**
     * Reads an X.509 GOST public key: its algorithm OID, its parameter-set OIDs (the hash
     * parameters default to those of the algorithm when absent) and its key octets.
     */
    static Object[] parse(PublicKey key)
        throws InvalidKeyException
    {
        try
        {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(key.getEncoded()).readObject());
            String alg = info.getAlgorithmId().getObjectId().getId();
            ASN1Sequence ps = ASN1Sequence.getInstance(info.getAlgorithmId().getParameters());
            String p1 = ((DERObjectIdentifier)ps.getObjectAt(0)).getId();
            String p2 = ps.size() > 1 ? ((DERObjectIdentifier)ps.getObjectAt(1)).getId()
                : alg.equals(JDKGOST3410v12512PublicKey.OID) ? "1.2.643.7.1.1.2.3"
                : alg.equals(JDKGOST3410v12256PublicKey.OID) ? "1.2.643.7.1.1.2.2" : "1.2.643.2.2.30.1";
            byte[] y = ((DEROctetString)info.getPublicKey()).getOctets();
            return new Object[]{ alg, new GOST3410Parameters(p1, p2), y };
        }
        catch (IOException | RuntimeException e)
        {
            throw new InvalidKeyException("not a GOST R 34.10 public key: " + e.getMessage());
        }
    }
}
