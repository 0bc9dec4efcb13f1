/*
 * Checks certificate lookup and verification by util4php against a store that openssl builds in a
 * temporary directory. makeStore makes two self-signed CAs, root and other, four user certificates
 * (good, revoked and expired issued by root, foreign by other) and two CRLs of root. It then
 * places only root.crt in CurrentUser/Root and both CRLs in CurrentUser/CA. The tests read these
 * files through cert and compare the messages of verifyCertificate; the CRL test moves the CA file
 * away and back, restoring it even on failure.
 */
package com.ixtator.trusted.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.OpenSSL;
import com.ixtator.trusted.jce.provider.DIGTProvider;
import com.ixtator.trusted.util.addon.util4php;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** Certificate stores and certificate checks, on certificates and a CRL that openssl makes. */
class CertificatesTest
{
    @TempDir
    static File dir;
    /**
     * The two store folders; only root's certificate is put in Root, and other's never is.
     */
    static File root, ca;

    /**
     * A minimal openssl ca setup: policy any asks only for a common name, and default_crl_days
     * keeps the generated CRLs current for the whole run.
     */
    static final String CONFIG = "[ca]\ndefault_ca = CA\n[CA]\ndatabase = index.txt\nnew_certs_dir = .\n"
        + "certificate = root.crt\nprivate_key = root.key\nserial = serial\ncrlnumber = crlnumber\n"
        + "default_md = md_gost94\ndefault_crl_days = 3650\ndefault_days = 365\npolicy = any\n[any]\ncommonName = supplied\n";

    @BeforeAll
    static void makeStore() throws Exception
    {
        System.setProperty("djcp20.store", dir.getPath());
        Security.addProvider(new DIGTProvider());
        Files.writeString(new File(dir, "ca.cnf").toPath(), CONFIG);
        Files.writeString(new File(dir, "index.txt").toPath(), "");
        // openssl ca needs the serial and crlnumber files to exist with a starting value before
        // the first certificate or CRL is made.
        Files.writeString(new File(dir, "serial").toPath(), "01\n");
        Files.writeString(new File(dir, "crlnumber").toPath(), "01\n");
        // The loop variable ca shadows the static field ca, which is still null at this point.
        for (String ca : new String[]{ "root", "other" })
        {
            OpenSSL.run(dir, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", ca + ".key",
                "-out", ca + ".crt", "-subj", "/CN=" + ca, "-days", "3650");
        }
        for (String user : new String[]{ "good", "revoked", "expired", "foreign" })
        {
            OpenSSL.run(dir, "req", "-new", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", user + ".key",
                "-out", user + ".csr", "-subj", "/CN=" + user);
        }
        sign("good");
        sign("revoked");
        // Start and end dates both lie in the past, so this certificate has expired from the
        // moment it is made.
        sign("expired", "-startdate", "20200101000000Z", "-enddate", "20200201000000Z");
        // foreign is issued by other through x509 -req, not through ca.cnf, so it never enters
        // index.txt and its issuer stays out of Root.
        OpenSSL.run(dir, "x509", "-req", "-in", "foreign.csr", "-CA", "other.crt", "-CAkey", "other.key", "-CAcreateserial",
            "-out", "foreign.crt", "-days", "30");
        // an older CRL of the root that lists nothing, then the current one that lists "revoked"
        OpenSSL.run(dir, "ca", "-batch", "-config", "ca.cnf", "-gencrl", "-crl_lastupdate", "20200101000000Z", "-out", "old.crl");
        // Marks revoked in index.txt; the -gencrl that follows lists it.
        OpenSSL.run(dir, "ca", "-batch", "-config", "ca.cnf", "-revoke", "revoked.crt");
        OpenSSL.run(dir, "ca", "-batch", "-config", "ca.cnf", "-gencrl", "-out", "root.crl");

        root = new File(dir, "CurrentUser/Root");
        ca = new File(dir, "CurrentUser/CA");
        root.mkdirs();
        ca.mkdirs();
        Files.copy(new File(dir, "root.crt").toPath(), new File(root, "root.crt").toPath());
        // Both PEM CRLs go into one file, the older first; revoked must still be reported, so the
        // check has to find the listing in the newer CRL.
        Files.writeString(new File(ca, "root.crl").toPath(),
            Files.readString(new File(dir, "old.crl").toPath()) + Files.readString(new File(dir, "root.crl").toPath()));
    }

    /**
     * Appends any extra arguments after the fixed ones: sign("expired", "-startdate", a,
     * "-enddate", b) passes 9 + 4 = 13 arguments.
     */
    static void sign(String user, String... dates) throws Exception
    {
        String[] args = { "ca", "-batch", "-notext", "-config", "ca.cnf", "-in", user + ".csr", "-out", user + ".crt" };
        String[] all = java.util.Arrays.copyOf(args, args.length + dates.length);
        System.arraycopy(dates, 0, all, args.length, dates.length);
        OpenSSL.run(dir, all);
    }

    static X509Certificate cert(String name) throws Exception
    {
        String pem = Files.readString(new File(dir, name + ".crt").toPath());
        // 27 is the length of the BEGIN marker; the text up to the END marker is kept and its
        // whitespace removed, leaving one Base64 string of the DER bytes.
        String b64 = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----") + 27, pem.indexOf("-----END")).replaceAll("\\s", "");
        return util4php.getX509(b64);
    }

    @Test
    void getX509AndSubjectPath() throws Exception
    {
        OpenSSL.run(dir, "req", "-x509", "-newkey", "gost2001", "-pkeyopt", "paramset:A", "-nodes", "-keyout", "named.key",
            "-outform", "DER", "-out", "named.der", "-subj", "/CN=Ivan Petrov/O=Org/C=RU", "-days", "30");
        // Passing a DER file's Base64 shows getX509 takes the same form that cert builds from PEM.
        X509Certificate named = util4php.getX509(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(dir, "named.der").toPath())));
        assertEquals("1.2.643.2.2.3", named.getSigAlgOID());
        assertEquals("Ivan Petrov", util4php.getSubjectPath(named, "CN=", true));
        assertEquals("Org", util4php.getSubjectPath(named, "O=", false));
        // An attribute absent from the subject yields an empty string, not null.
        assertEquals("", util4php.getSubjectPath(named, "OU=", true));
    }

    @Test
    void searchCertRootFindsTheIssuerInRoot() throws Exception
    {
        // good's issuer is found in Root and returned; foreign's issuer, other, is never in Root,
        // so the result is null.
        assertEquals(cert("root"), util4php.searchCertRoot(cert("good")));
        assertNull(util4php.searchCertRoot(cert("foreign")));
    }

    /**
     * Returns ok on success, otherwise the message verifyCertificate wrote into out.
     */
    static String check(X509Certificate c) throws Exception
    {
        StringBuilder out = new StringBuilder();
        return util4php.verifyCertificate(c, out) ? "ok" : out.toString();
    }

    @Test
    void verifyCertificateChecksIssuerValidityAndCrl() throws Exception
    {
        assertEquals("ok", check(cert("good")));
        // root, self-signed and itself in Root, passes as well.
        assertEquals("ok", check(cert("root")));
        // Each failing case gives one message wrapped in pre tags: revoked here, then an untrusted
        // issuer, then an expired certificate.
        assertEquals("<pre>Сертификат занесен в список СОС!!!</pre>", check(cert("revoked")));
        assertEquals("<pre>Сертификат издателя не найден среди доверенных!!!</pre>", check(cert("foreign")));
        assertEquals("<pre>Сертификат просрочен!!!</pre>", check(cert("expired")));
        File away = new File(dir, "away.crl");
        // With the CA CRL file gone no CRL can be found, and verifyCertificate reports this even
        // for good.
        Files.move(new File(ca, "root.crl").toPath(), away.toPath());
        try
        {
            assertEquals("<pre>Ни один СОС на найден!!!</pre>", check(cert("good")));
        }
        finally
        {
            // Restored in finally so that later tests, whatever order they run in, still see the
            // CRLs.
            Files.move(away.toPath(), new File(ca, "root.crl").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
