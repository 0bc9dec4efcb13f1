/*
 * Certificate helpers: parse a Base64 X.509 certificate, pull one component out of a subject or
 * issuer DN, find a certificate's issuer in a store obtained through CryptoProCSPCertStore, and
 * check a certificate against that issuer and a CRL. verifyCertificate drives the chain. It calls
 * searchCertRoot to get the issuer, then checks validity periods, signatures and revocation in a
 * fixed order, stopping at the first failure. A failure appends an HTML pre fragment with a
 * Russian message to the caller's StringBuilder and returns false; signature checks use the
 * provider named DIGT.
 */
package com.ixtator.trusted.util.addon;

import com.ixtator.trusted.jce.provider.CAPICertStore;
import com.ixtator.trusted.jce.provider.CryptoProCSPCertStore;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public class util4php {

    /**
     * Base64-decodes the text, taken as bytes in the platform charset, and parses one certificate
     * with the standard X.509 CertificateFactory; malformed certificate bytes surface as
     * CertificateException.
     */
    static public X509Certificate getX509(final String b64) throws IOException, CertificateException {
        X509Certificate Result = null;
        final byte[] byteCert = Base64.decode(b64.getBytes());
        ByteArrayInputStream certStream = new ByteArrayInputStream(byteCert);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Result = (X509Certificate)cf.generateCertificate(certStream);
        certStream.close();
        return Result;
    }

    /**
     * Uses plain substring search on the DN text from getName: the first occurrence of path
     * anywhere wins, and the result runs from just after it to the next comma or the end. For
     * "CN=User, O=Org" and path "O=", index is 9 and the result is "Org"; an absent path gives an
     * empty string.
     */
    static public String getSubjectPath(final X509Certificate cert, final String path, final boolean fIsSubj) {
        final String strDN = fIsSubj ? cert.getSubjectDN().getName() : cert.getIssuerDN().getName();
        String strSubs = "";
        int index = strDN.indexOf(path); // Вхождение в строку
        if (index >= 0) {
            strSubs = strDN.substring(index + path.length()); // Отрезаем, что до вхождения + само вхождение
            if ((index = strSubs.indexOf(",")) < 0) // Поиск первой запятой - начало следующего элемента
                index = strSubs.length(); // Если не нашли, то до конца
            return strSubs.substring(0, index);
        }
        return strSubs;
    }

    static public X509Certificate searchCertRoot(final X509Certificate cUser, String storeName) {
        // An empty name and "CurrentUser/CA" both end up as "CurrentUser/Root", so the issuer is
        // looked up among the root certificates.
        if (storeName.length() == 0)
            storeName = "CurrentUser/CA";
        if (storeName.equals("CurrentUser/CA"))
            storeName = "CurrentUser/Root";
        X509Certificate cRet = null;
        CAPICertStore store;
        try {
            // A store name that the provider cannot open makes the method return null.
            store = new CryptoProCSPCertStore().getInstance(storeName,null);
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
        next: for (X509Certificate candidate : (Collection<X509Certificate>) store.getAllCertificates()) {
            // A candidate must have the user's issuer name as its subject. When both unique IDs
            // exist, they alone decide. Otherwise the first candidate whose key verifies the
            // user's signature is taken, and failed verifications are ignored.
            if (candidate.getSubjectX500Principal().equals(cUser.getIssuerX500Principal())) {
                if ((null != candidate.getSubjectUniqueID()) && (null != cUser.getIssuerUniqueID())) {
                    if (java.util.Arrays.equals(candidate.getSubjectUniqueID(), cUser.getIssuerUniqueID())) { // This issuer
                        cRet = candidate;  // we get the certificate
                        break next;
                    }
                } else {
                    try {
                        cUser.verify(candidate.getPublicKey(),"DIGT");
                        cRet = candidate;  // we get the certificate
                        break next; // loop out
                    }
                    catch (Exception t) {}
                }
            }
        }
        if ((null == cRet) && (storeName.equals("CurrentUser/CA")))
            cRet = searchCertRoot(cUser,storeName);
        return cRet;
    }

    static public X509Certificate searchCertRoot(final X509Certificate cUser) {
        return searchCertRoot(cUser,"");
    }

    static public boolean verifyCertificate(final X509Certificate cUser, final StringBuilder out_str) throws CertificateNotYetValidException, CertificateExpiredException, NoSuchAlgorithmException, CertStoreException {
        //Ищем издателя нашего сертификата среди доверенных в системе
        // и проверяем подпись нашего сертификата открытым ключом УЦ
        final X509Certificate issuer = searchCertRoot(cUser);
        if (null == issuer) {
            out_str.append("<pre>Сертификат издателя не найден среди доверенных!!!</pre>");
            return false;
        }
        try {
            issuer.checkValidity();
        }
        catch (CertificateExpiredException ee) {
            out_str.append("<pre>Сертификат издателя просрочен!!!</pre>");
            return false;
        }
        catch (CertificateNotYetValidException ee) {
            out_str.append("<pre>Сертификат издателя не вступил в силу!!!</pre>");
            return false;
        }
        // The issuer's key verifies both the certificate and the CRL.
        final PublicKey issuerPublicKey = issuer.getPublicKey();
        try {
            cUser.verify(issuerPublicKey,"DIGT");
        }
        catch (Exception uu) {
            out_str.append("<pre>Сертификат не прошел проверку на математическую корректность!!!</pre>");
            return false;
        }

        // When the issuer found is the certificate itself (its issuer name equals the user's
        // subject and the serials match), the checks above already covered it, so the certificate
        // is accepted without the CRL steps.
        if (issuer.getIssuerX500Principal().equals(cUser.getSubjectX500Principal())) { // Случай самоподписанных сертификатов (ROOT)
            if (issuer.getSerialNumber().equals(cUser.getSerialNumber())) {
                return true; // УЦ, завершаем процесс проверки цепочки доверия
            }
        }

        try {
            cUser.checkValidity();
        }
        catch (CertificateExpiredException ee) {
            out_str.append("<pre>Сертификат просрочен!!!</pre>");
            return false;
        }
        catch (CertificateNotYetValidException ee) {
            out_str.append("<pre>Сертификат не вступил в силу!!!</pre>");
            return false;
        }
        // СОС берутся из системного хранилища
        CAPICertStore crlStore;
        X509CRL crl = null;
        try {
            // CRLs are always read from "CurrentUser/CA", whichever store supplied the issuer.
            crlStore = new CryptoProCSPCertStore().getInstance("CurrentUser/CA",null);
        }
        catch (NoSuchAlgorithmException e) {
            out_str.append("<pre>Ни один СОС на найден!!!</pre>");
            return false;
        }
        Collection<? extends CRL> crlList;
        try {
            crlList = crlStore.getAllCRLs();
        }
        catch (CertStoreException sss) {
            out_str.append("<pre>Ни один СОС на найден!!!</pre>");
            return false;
        }
        next:
        for (CRL crl0 :  crlList) {
            if (((X509CRL)crl0).getIssuerX500Principal().equals(cUser.getIssuerX500Principal())) {
                if ((null == crl) || (crl.getThisUpdate().before(((X509CRL)crl0).getThisUpdate()))) {
                    try {
                        ((X509CRL)crl0).verify(issuerPublicKey,"DIGT");
                        crl = (X509CRL)crl0; // СОС для нашего УЦ и проверен его ключом
                        continue next;
                    }
                    catch (Exception uu) {}
                }
            }
            
        }
        if (null == crl) {
            out_str.append("<pre>Ни один СОС на найден!!!</pre>");
            return false;
        }
        // A CRL whose nextUpdate has already passed is treated as expired, even though it
        // verified.
        if (crl.getNextUpdate().before(new Date())) {
            out_str.append("<pre>Срок действия СОС истек!!!</pre>");
            return false;
        }
        try {
            crl.verify(issuerPublicKey,"DIGT");
        }
        catch (Exception uu) {
            out_str.append("<pre>Список СОС не прошел проверку на математическую корректность!!!</pre>");
            return false;
        }

        // A non-null entry means the CRL lists this certificate as revoked.
        if (crl.getRevokedCertificate(cUser) != null)	{
            out_str.append("<pre>Сертификат занесен в список СОС!!!</pre>");
            return false;
        }
        return true;
    }
    
}
