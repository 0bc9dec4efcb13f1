/*
 * Delegates signature creation and checking to native methods from djcp20 and prepares their
 * inputs in Java. In verify mode, init concatenates a 16-byte header, the DER SEQUENCE of both
 * parameter identifiers, and the raw public key into one blob, which verifySignature then passes
 * to native code. In sign mode it keeps the private key and pin settings. generateSignature
 * reverses the native result and verifySignature reverses its input back, and a change of
 * container name releases the native context before signing.
 */
package com.ixtator.trusted.crypto.signers;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import com.ixtator.trusted.crypto.GOST3410;
import com.ixtator.trusted.crypto.params.GOST3410KeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PublicKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import java.util.logging.Logger;

/**
 * init must be called in the matching mode before generateSignature or verifySignature.
 */
public class GOST3410v12512Signer implements GOST3410 {
    private static Logger                           logger           = Logger
                                                                             .getLogger("com.ixtator.trusted.crypto.signers.GOST3410v12512Signer");

    GOST3410v12512PrivateKeyParameters              privateKey       = null;

    GOST3410v12512PublicKeyParameters               publicKey        = null;

    private long                                    hProv            = 0;

    private String                                  container;

    private String                                  pincode;

    private boolean                                 needpin          = false;

    static {
        // A missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("djcp20");
    }

    private native byte[] CPgenerateSignature(byte[] message);

    private native boolean CPverifySignature(byte[] message, byte[] sign,
            byte[] publicKey);

    private native void CPreleaseContext();

    @Override
    protected void finalize() {
        // Frees the native context when the instance is finalized by the garbage collector.
        CPreleaseContext();
    }

    @Override
    public void init(boolean forSigning, CipherParameters params) {
        if (forSigning) {
            logger.finer("init for sign");
            // Any other parameter type throws ClassCastException; the pin code and its flag are
            // read here once.
            privateKey = (GOST3410v12512PrivateKeyParameters) params;
            pincode = privateKey.getPinCode();
            needpin = privateKey.isNeedPinCode();
        } else {
            logger.finer("init for verify");
            publicKey = (GOST3410v12512PublicKeyParameters) params;

            // The shared key-parameter type gives the domain parameters and their two identifier
            // strings.
            GOST3410Parameters parameters = ((GOST3410KeyParameters) params)
                    .getParameters();

            String p1 = parameters.getP1();
            String p2 = parameters.getP2();

            // подготовливаем к вставке ключевую структуру
            byte[] keyBlobHeader = { 6, 32, 0, 0, 61, 46, 0, 0, 77, 65, 71, 49,
                                    0, 4, 0, 0 };

            DERObjectIdentifier p1_dr = new DERObjectIdentifier(p1);
            DERObjectIdentifier p2_dr = new DERObjectIdentifier(p2);

            ASN1Encodable[] encodables = { p1_dr, p2_dr };

            // DER SEQUENCE of p1 and p2, in that order, any valid identifiers accepted.
            DERSequence sequence = new DERSequence(encodables);

            byte[] encodedParams = null;
            try {
                encodedParams = sequence.getEncoded();
            } catch (Exception e) {
                // An encoding failure is logged at SEVERE level.
                logger.severe("Filling of PUBLICKEYBLOB failed: "
                        + e.getMessage());
            }

            // Total length is header + encoded identifiers + key: 16 + 20 + 128 = 164 for 20
            // encoded bytes and a 128-byte key.
            byte[] Y = new byte[keyBlobHeader.length + encodedParams.length
                    + publicKey.getY().length];

            byte[] EY = publicKey.getY();

            // k runs across all three loops, so the header, identifiers and key sit back to back.
            int k = 0;

            for (int i = 0; i != keyBlobHeader.length; i++, k++)
                Y[k] = keyBlobHeader[i];

            for (int i = 0; i != encodedParams.length; i++, k++)
                Y[k] = encodedParams[i];

            for (int i = 0; i != EY.length; i++, k++)
                Y[k] = EY[i];

            // Replaces publicKey, so verifySignature sends the whole blob to native code.
            publicKey = new GOST3410v12512PublicKeyParameters(Y, parameters);
        }
    }

    @Override
    public byte[] generateSignature(byte[] data) {
        logger.finer("generateSignature");

        // The container name from getX is compared, ignoring case, with the previous one.
        String newcontainer = privateKey.getX();

        if ((container == null)
                || (container.compareToIgnoreCase(newcontainer) != 0)) {
            // Released on the first call and whenever the name changes; otherwise the existing
            // context is reused.
            CPreleaseContext();
            container = newcontainer;
        }

        byte[] sign = CPgenerateSignature(data);
        byte[] reverse = new byte[sign.length];

        // Reversed byte order: {1, 2, 3} comes out as {3, 2, 1}.
        for (int i = 0; i != sign.length; i++)
            reverse[i] = sign[sign.length - i - 1];

        return reverse;
    }

    @Override
    public boolean verifySignature(byte[] message, byte[] sign) {
        logger.finer("verifySignature");

        byte[] reverse = new byte[sign.length];

        // Restores the order the native check expects, undoing generateSignature's reversal.
        for (int i = 0; i != sign.length; i++)
            reverse[i] = sign[sign.length - i - 1];

        logger.finer("Message:" + new String(Hex.encode(message)));
        logger.finer("Sign:" + new String(Hex.encode(reverse)));
        logger.finer("Public Key:" + new String(Hex.encode(publicKey.getY())));

        // Needs init in verify mode first, or publicKey is null.
        return CPverifySignature(message, reverse, publicKey.getY());
    }
}
