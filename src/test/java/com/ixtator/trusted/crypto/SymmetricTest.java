/*
 * Tests the GOST primitives two ways: the hashes through MessageDigest with the DIGT provider, and
 * the digest, MAC and cipher as light-weight objects with their streams. Expected hex values come
 * from the openssl commands named in the comments, using the shared KEY and the texts ABC and FOX.
 */
package com.ixtator.trusted.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.crypto.digests.GOST3411Digest;
import com.ixtator.trusted.crypto.engines.GOST28147Engine;
import com.ixtator.trusted.crypto.io.DigestInputStream;
import com.ixtator.trusted.crypto.io.DigestOutputStream;
import com.ixtator.trusted.crypto.io.MacInputStream;
import com.ixtator.trusted.crypto.macs.GOST28147Mac;
import com.ixtator.trusted.crypto.paddings.ZeroBytePadding;
import com.ixtator.trusted.crypto.params.KeyParameter;
import com.ixtator.trusted.jce.provider.DIGTProvider;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Security;

/** GOST hashes, digest and MAC streams, the GOST 28147-89 cipher and MAC. */
class SymmetricTest
{
    static final byte[] ABC = "abc".getBytes();
    static final byte[] FOX = "The quick brown fox jumps over the lazy dog".getBytes();
    static final byte[] KEY = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");

    @BeforeAll
    static void provider()
    {
        // Registered once for the class, before any test asks for "DIGT" by name.
        Security.addProvider(new DIGTProvider());
    }

    // Expected values: openssl dgst -engine gost -md_gost94 | -md_gost12_256 | -md_gost12_512
    @Test
    void digestsEqualOpenssl() throws Exception
    {
        // Each row holds the algorithm name, the hash of ABC and the hash of FOX.
        String[][] cases = {
            { "GOST3411", "b285056dbf18d7392d7677369524dd14747459ed8143997e163b2986f92fd42c",
              "9004294a361a508c586fe53d1f1b02746765e71b765472786e4770d565830a76" },
            { "GOST3411v12256", "4e2919cf137ed41ec4fb6270c61826cc4fffb660341e0af3688cd0626d23b481",
              "3e7dea7f2384b6c5a3d0e24aaa29c05e89ddd762145030ec22c71a6db8b2c1f4" },
            { "GOST3411v12512", "28156e28317da7c98f4fe2bed6b542d0dab85bb224445fcedaf75d46e26d7eb8d5997f3e0915dd6b7f0aab08d9c8beb0d8c64bae2ab8b3c8c6bc53b3bf0db728",
              "d2b793a0bb6cb5904828b5b6dcfb443bb8f33efc06ad09368878ae4cdc8245b97e60802469bed1e7c21a64ff0b179a6a1e0bb74d92965450a0adab69162c00fe" } };
        for (String[] c : cases)
        {
            MessageDigest md = MessageDigest.getInstance(c[0], "DIGT");
            assertEquals(c[1], new String(Hex.encode(md.digest(ABC))), c[0]);
            // the same object hashes a new message after digest()
            md.update(FOX, 0, 10);
            // The clone is taken after the first 10 bytes, so it must carry the partial state;
            // both objects then get the other 33 bytes of the 43 and must give the same FOX hash.
            MessageDigest copy = (MessageDigest)md.clone();
            md.update(FOX, 10, FOX.length - 10);
            copy.update(FOX, 10, FOX.length - 10);
            assertEquals(c[2], new String(Hex.encode(md.digest())), c[0]);
            assertEquals(c[2], new String(Hex.encode(copy.digest())), c[0] + " clone");
        }
    }

    @Test
    void lightweightDigestCopyAndReset()
    {
        GOST3411Digest d = new GOST3411Digest();
        d.update(ABC, 0, 2);
        // The copy holds the state after "ab"; resetting d and rehashing "abc" in it must leave
        // the copy untouched, so both end on the ABC hash.
        GOST3411Digest copy = new GOST3411Digest(d);
        d.reset();
        d.update(ABC, 0, 3);
        copy.update(ABC[2]);
        byte[] a = new byte[32], b = new byte[32];
        d.doFinal(a, 0);
        copy.doFinal(b, 0);
        assertEquals("b285056dbf18d7392d7677369524dd14747459ed8143997e163b2986f92fd42c", new String(Hex.encode(a)));
        assertArrayEquals(a, b);
        d.destroy();
        // After destroy the digest must refuse further input.
        assertThrows(RuntimeException.class, () -> d.update(ABC, 0, 3));
    }

    @Test
    void streamsFeedWhatPasses() throws Exception
    {
        DigestInputStream in = new DigestInputStream(new ByteArrayInputStream(FOX), new GOST3411Digest());
        // One byte comes from read() and the remaining 42 from the array read, which asks for 100;
        // the next read must be end of stream, and the digest must equal FOX's, showing both read
        // forms feed it.
        in.read();
        in.read(new byte[100], 0, 100);
        assertEquals(-1, in.read());
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        DigestOutputStream out = new DigestOutputStream(sink, new GOST3411Digest());
        out.write(FOX[0]);
        out.write(FOX, 1, FOX.length - 1);
        assertArrayEquals(FOX, sink.toByteArray());
        byte[] a = new byte[32], b = new byte[32];
        in.getDigest().doFinal(a, 0);
        out.getDigest().doFinal(b, 0);
        assertEquals("9004294a361a508c586fe53d1f1b02746765e71b765472786e4770d565830a76", new String(Hex.encode(a)));
        assertArrayEquals(a, b);

        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new KeyParameter(KEY));
        MacInputStream min = new MacInputStream(new ByteArrayInputStream(FOX), mac);
        min.read();
        min.read(new byte[100], 0, 100);
        byte[] m = new byte[4];
        // The MAC fed by the stream must give the same value as the direct MAC in the next test.
        mac.doFinal(m, 0);
        assertEquals("3362645e", new String(Hex.encode(m)));
    }

    // Expected value: openssl dgst -engine gost -mac gost-mac -macopt hexkey:<KEY>
    @Test
    void macEqualsOpensslAndSeesEveryByte()
    {
        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new KeyParameter(KEY));
        mac.update(FOX, 0, FOX.length);
        byte[] m = new byte[4];
        // doFinal returns the number of MAC bytes written, 4.
        assertEquals(4, mac.doFinal(m, 0));
        assertEquals("3362645e", new String(Hex.encode(m)));
        byte[] changed = FOX.clone();
        // Flipping the low bit of byte 5 must change the MAC; the same object is reused after
        // doFinal.
        changed[5] ^= 1;
        mac.update(changed, 0, changed.length);
        mac.doFinal(m, 0);
        assertNotEquals("3362645e", new String(Hex.encode(m)));
        // A MAC that was never initialised must refuse input.
        assertThrows(RuntimeException.class, () -> new GOST28147Mac().update(FOX, 0, FOX.length));
    }

    /**
     * A fresh engine each call keeps no chaining state between calls; with iv null, setMode is
     * skipped, so ECB runs as init leaves the engine. 24 bytes are 3 blocks, and processBlocks
     * must report 24.
     */
    private static byte[] crypt(boolean encrypt, String mode, byte[] iv, byte[] data)
    {
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(encrypt, new KeyParameter(KEY));
        if (iv != null)
        {
            engine.setMode(mode, iv);
        }
        byte[] out = new byte[data.length];
        assertEquals(data.length, engine.processBlocks(data, 0, out, 0, data.length / 8));
        return out;
    }

    @Test
    void cipherModesRoundTrip()
    {
        byte[] plain = new byte[20];
        System.arraycopy(FOX, 0, plain, 0, 20);
        byte[] block = new byte[24];
        System.arraycopy(plain, 0, block, 0, 20);
        // 20 bytes of FOX are padded with zeros to 24, three blocks; addPadding returns the 4
        // bytes it added.
        assertEquals(4, new ZeroBytePadding().addPadding(block, 20));
        byte[] iv = Hex.decode("0102030405060708");

        // Expected values: openssl enc -engine gost -gost89 | -gost89-cnt | -gost89-cbc -nopad -K <KEY> -iv <iv>
        // with CRYPT_PARAMS=id-Gost28147-89-CryptoPro-A-ParamSet; ECB block by block as -gost89-cbc with a zero IV
        String[][] cases = { { "ECB", "5ee69012959cbb76652f4bb464ae62233feccbc60431d63c" },
            { "CFB", "73a2f05f1553c887a8b5fd4d3c9fade06b0e5c40541ce8d4" },
            { "OFB", "bfe62a7d0b3f60acddc340bf3868f67755a1babb7b4275fc" },
            { "CBC", "1b54d21e0c6b0758c8702e381126d7365c8dfa11e1af52eb" } };
        for (String[] c : cases)
        {
            byte[] modeIv = c[0].equals("ECB") ? null : iv;
            byte[] encrypted = crypt(true, c[0], modeIv, block);
            assertEquals(c[1], new String(Hex.encode(encrypted)), c[0]);
            // Decrypting with the same mode and IV must give back the padded block.
            assertArrayEquals(block, crypt(false, c[0], modeIv, encrypted), c[0]);
        }
        // chaining goes on across calls: two halves give what one call gives
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(true, new KeyParameter(KEY));
        engine.setMode("CBC", iv);
        byte[] halves = new byte[24];
        // One 8-byte block, then the remaining 16 bytes in one call at offset 8; CBC must continue
        // from the first block's ciphertext to match the single call.
        engine.processBlock(block, 0, halves, 0);
        engine.processBlock(block, 8, 16, halves, 8);
        assertArrayEquals(crypt(true, "CBC", iv, block), halves);
    }

    @Test
    void cipherRefusesPartialBlocksAndUseBeforeInit()
    {
        GOST28147Engine engine = new GOST28147Engine();
        byte[] buf = new byte[24];
        assertThrows(IllegalStateException.class, () -> engine.processBlock(buf, 0, buf, 0));
        engine.init(true, new KeyParameter(KEY));
        // 20 bytes is not a whole number of 8-byte blocks.
        assertThrows(DataLengthException.class, () -> engine.processBlock(buf, 0, 20, buf, 0));
        // A 4-byte IV, shorter than the 8-byte block, must be refused.
        assertThrows(RuntimeException.class, () -> engine.setMode("CFB", new byte[4]));
        // The refused calls leave the engine usable: 24 bytes are enciphered in place.
        assertEquals(24, engine.processBlock(buf, 0, 24, buf, 0));
    }
}
