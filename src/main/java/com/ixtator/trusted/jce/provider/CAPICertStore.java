package com.ixtator.trusted.jce.provider;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A certificate store of the native crypto service provider: its certificates and CRLs as the
 * native library enumerates them (DER).
 */
public class CAPICertStore
{
    static {
        System.loadLibrary("djcp20");
    }

    /**
     * Enumerates the DER encodings of the certificates (crls false) or CRLs (crls true) of the
     * store; throws when the store cannot be opened.
     */
    private static native byte[][] CPenumStore(String location, String name, boolean crls);

    private final String location;
    private final String name;
    private final List<Certificate> certificates = new ArrayList<Certificate>();

    /**
     * Opens the store and reads its certificates; a store that cannot be opened or a certificate
     * that cannot be read throws.
     */
    CAPICertStore(String location, String name)
        throws CertificateException
    {
        this.location = location;
        this.name = name;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (byte[] der : CPenumStore(location, name, false))
        {
            certificates.add(cf.generateCertificate(new ByteArrayInputStream(der)));
        }
    }

    public Collection<? extends Certificate> getAllCertificates()
    {
        return certificates;
    }

    public Collection<? extends CRL> getAllCRLs()
        throws CertStoreException
    {
        List<X509CRL> crls = new ArrayList<X509CRL>();
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (byte[] der : CPenumStore(location, name, true))
            {
                crls.add((X509CRL)cf.generateCRL(new ByteArrayInputStream(der)));
            }
        }
        catch (Exception e)
        {
            throw new CertStoreException(e);
        }
        return crls;
    }
}
