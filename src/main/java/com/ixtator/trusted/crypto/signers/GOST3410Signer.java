/*
 * Wraps native signing and verification from the djcp20 library behind the GOST3410 interface.
 * init keeps the private key and pin settings for signing. For verifying, init may rebuild the
 * public key as a 36-byte header followed by the raw key, with two parameter identifiers packed
 * into the header. Signatures leave generateSignature in reversed byte order and are reversed
 * again by verifySignature, so the two methods agree. A change of key container between signing
 * calls releases the native context first.
 */
package com.ixtator.trusted.crypto.signers;

import org.bouncycastle.crypto.CipherParameters;
import com.ixtator.trusted.crypto.GOST3410;
import com.ixtator.trusted.crypto.params.GOST3410KeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410Parameters;
import com.ixtator.trusted.crypto.params.GOST3410PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410PublicKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import java.util.logging.Logger;

/**
 * Класс для работы с цифровой подписью по алгоритму ГОСТ Р 34.10-94
 */
public class GOST3410Signer implements GOST3410 {

    private static Logger                    logger           = Logger.getLogger("com.ixtator.trusted.crypto.signers.GOST3410Signer");

    GOST3410PrivateKeyParameters             privateKey       = null;

    /**
     * Public, unlike the key fields of the sibling signers; init replaces it with the
     * header-prefixed blob when p1 carries the expected prefix.
     */
    public GOST3410PublicKeyParameters       publicKey        = null;

    private long                             hProv            = 0;

    private String                           container;

    private String                           pincode;

    private boolean                          needpin          = false;

    static {
        // Class initialization fails with UnsatisfiedLinkError if the library is not on the
        // library path.
        System.loadLibrary("djcp20");
    }

    private native byte[] CPgenerateSignature(byte[] message);

    private native boolean CPverifySignature(byte[] message, byte[] sign,
            byte[] publicKey);

    private native void CPreleaseContext();

    @Override
    protected void finalize() {
        // Releases native resources when the object is finalized by the garbage collector.
        CPreleaseContext();
    }

    @Override
    public void init(boolean forSigning, CipherParameters params) {
        if (forSigning) {
            logger.finer("init for sign");
            // A params object of any other type throws ClassCastException; the pin code and its
            // flag are read from the key here, once.
            privateKey = (GOST3410PrivateKeyParameters) params;
            pincode = privateKey.getPinCode();
            needpin = privateKey.isNeedPinCode();
        } else {
            logger.finer("init for verify");
            publicKey = (GOST3410PublicKeyParameters) params;

            // params is also read as the common key-parameter type, giving the identifier strings
            // used below.
            GOST3410Parameters parameters = ((GOST3410KeyParameters) params)
                    .getParameters();

            String p1 = parameters.getP1();
            String p2 = parameters.getP2();

            // подготовливаем к вставке ключевую структуру DER
            byte[] PublicKeyBlobHeader = {
                    0x06, 0x20, 0x01, 0x00, 0x1e, 0x2e, 0x00, 0x00,

                    0x4d, 0x41, 0x47, 0x31, 0x00, 0x04, 0x00, 0x00,

                    0x30, 0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

                    0x00, 0x00, 0x00, 0x00,

                    };

            // With any other p1 prefix the header is not used and publicKey stays as passed in. p1
            // shorter than 11 characters makes substring throw.
            if (p1.substring(0, 11).compareTo("1.2.643.2.2") == 0) {
                PublicKeyBlobHeader[18] = 0x06;
                PublicKeyBlobHeader[19] = 0x07;
                PublicKeyBlobHeader[20] = 0x2A;
                PublicKeyBlobHeader[21] = (byte) 0x85;
                PublicKeyBlobHeader[22] = 0x03;
                PublicKeyBlobHeader[23] = 0x02;
                PublicKeyBlobHeader[24] = 0x02;

                // Drops the first 12 characters, the prefix and its separator, leaving a tail such
                // as "35.1".
                String oid = p1.substring(0x0c, p1.length());

                // Two digit characters become one number and the fourth character another: "35.1"
                // gives 3 * 10 + 5 = 35 and 1. The tail must be two digits, a separator, then one
                // digit.
                PublicKeyBlobHeader[25] = (byte) (((byte) oid.charAt(0) - 0x30)
                        * 10 + (byte) oid.charAt(1) - 0x30);
                PublicKeyBlobHeader[26] = (byte) ((byte) oid.charAt(3) - 0x30);

                PublicKeyBlobHeader[27] = 0x06;
                PublicKeyBlobHeader[28] = 0x07;
                PublicKeyBlobHeader[29] = 0x2A;
                PublicKeyBlobHeader[30] = (byte) 0x85;
                PublicKeyBlobHeader[31] = 0x03;
                PublicKeyBlobHeader[32] = 0x02;
                PublicKeyBlobHeader[33] = 0x02;

                // p2 is packed the same way into bytes 34 and 35 and is assumed to share p1's
                // prefix.
                oid = p2.substring(0x0c, p2.length());

                PublicKeyBlobHeader[34] = (byte) (((byte) oid.charAt(0) - 0x30)
                        * 10 + (byte) oid.charAt(1) - 0x30);
                PublicKeyBlobHeader[35] = (byte) ((byte) oid.charAt(3) - 0x30);

                // The header fills the first 0x24 (36) bytes and the raw key follows; a 128-byte
                // key gives 164 bytes.
                byte[] Y = new byte[0x24 + publicKey.getY().length];
                byte[] EY = publicKey.getY();

                for (int i = 0; i != PublicKeyBlobHeader.length; i++)
                    Y[i] = PublicKeyBlobHeader[i];

                for (int i = 0x24; i != EY.length + 0x24; i++)
                    Y[i] = EY[i - 0x24];

                // The new object wraps the blob with the same domain parameters, and
                // verifySignature sends it to native code.
                publicKey = new GOST3410PublicKeyParameters(Y, parameters);
            }
        }
    }

    @Override
    public byte[] generateSignature(byte[] data) {
        logger.finer("generateSignature");

        // The name from getX is compared, ignoring case, with the container of the previous call.
        String newcontainer = privateKey.getX();

        if ((container == null)
                || (container.compareToIgnoreCase(newcontainer) != 0)) {
            // Released on the first call or on a name change, before signing; repeated calls with
            // one name keep the context.
            CPreleaseContext();
            container = newcontainer;
        }

        byte[] sign = CPgenerateSignature(data);
        byte[] reverse = new byte[sign.length];

        // Reverses the native bytes, so {1, 2, 3} becomes {3, 2, 1}.
        for (int i = 0; i != sign.length; i++)
            reverse[i] = sign[sign.length - i - 1];

        return reverse;
    }

    @Override
    public boolean verifySignature(byte[] message, byte[] sign) {
        logger.finer("verifySignature");

        byte[] reverse = new byte[sign.length];

        // Restores the native byte order that generateSignature reversed.
        for (int i = 0; i != sign.length; i++)
            reverse[i] = sign[sign.length - i - 1];

        logger.finer("Message:" + new String(Hex.encode(message)));
        logger.finer("Sign:" + new String(Hex.encode(reverse)));
        logger.finer("Public Key:" + new String(Hex.encode(publicKey.getY())));

        // Relies on init having run in verify mode; otherwise publicKey is null.
        return CPverifySignature(message, reverse, publicKey.getY());
    }
}
