/*
 * Checks static helpers: the signed-attribute readers of TD_Sign, the hex dump and comparison in
 * Arrays, and the splitting of store names in AddutilCP. Attribute tables are built by hand from
 * DER values so each reader's fallback and null cases can be traced against known inputs.
 */
package com.ixtator.trusted.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtator.trusted.util.addon.TD_Sign;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.junit.jupiter.api.Test;

/** Signed attributes and utilities. */
class UtilTest
{
    /**
     * Wraps the values in one DERSet under the OID, as a CMS attribute holds them.
     */
    static Attribute attribute(String oid, ASN1Encodable... values)
    {
        return new Attribute(new DERObjectIdentifier(oid), new DERSet(values));
    }

    @Test
    void signedAttributesAndTheirFallback()
    {
        DEREncodableVector v = new DEREncodableVector();
        v.add(attribute("1.2.840.113549.1.9.5", new DERUTCTime("261217120000Z")));
        v.add(attribute("1.2.643.2.45.1.1.1", new DERUTF8String("direct comment")));
        // Elements 0, 1 and 2 are the comment, resource id and OID that GetComment's fallback,
        // GetResourceId and GetUsingOID read.
        v.add(attribute("1.3.6.1.4.1.311.2.1.120", new DERSequence(new ASN1Encodable[]{
            new DERBMPString("sequence comment"), new DERUTF8String("resource-7"), new DERObjectIdentifier("1.2.3.4") })));
        AttributeTable table = new AttributeTable(v);

        // The UTC time's trailing Z comes back as GMT+00:00.
        assertEquals("261217120000GMT+00:00", TD_Sign.GetCreateTime(table));
        // the direct attribute wins over the sequence
        assertEquals("direct comment", TD_Sign.GetComment(table));
        assertEquals("resource-7", TD_Sign.GetResourceId(table));
        assertEquals("1.2.3.4", TD_Sign.GetUsingOID(table));
        // The sequence has three elements, indices 0 to 2, so index 3 gives null.
        assertNull(TD_Sign.GetSimpleAttribute(table, "1.3.6.1.4.1.311.2.1.120", 3));
        // An OID absent from the table gives null.
        assertNull(TD_Sign.GetSimpleAttribute(table, "1.2.643.2.45.1.1.9"));
        // A null table gives null rather than an exception.
        assertNull(TD_Sign.GetComment(null));

        DEREncodableVector w = new DEREncodableVector();
        // Only one element, so GetComment falls back to it and GetResourceId finds no element 1.
        w.add(attribute("1.3.6.1.4.1.311.2.1.120", new DERSequence(new DERBMPString("sequence comment"))));
        w.add(attribute("1.2.643.2.45.1.1.3", new DERUTF8String("a"), new DERUTF8String("b")));
        AttributeTable fallback = new AttributeTable(w);
        assertEquals("sequence comment", TD_Sign.GetComment(fallback));
        assertNull(TD_Sign.GetResourceId(fallback));
        // a value of two elements is not converted, nor is a type DER2String does not know
        assertNull(TD_Sign.GetSimpleAttribute(fallback, "1.2.643.2.45.1.1.3"));
        assertNull(TD_Sign.DER2String(new DERInteger(5)));
    }

    @Test
    void hexDump()
    {
        byte[] data = "0123456789abcdefGHIJ".getBytes();
        // 0x80 is not printable and shows as a dot in the text column.
        data[3] = (byte)0x80;
        // 20 bytes make one full row of 16 and a row of 4; offsets are hex, so the second row
        // starts at 10.
        String dump = Arrays.toString(data, 0, 20);
        assertEquals("+-------------------------------------------------------------------------+\n"
            + "|    0: 30 31 32 80 34 35 36 37-38 39 61 62 63 64 65 66  012.456789abcdef |\n"
            + "|   10: 47 48 49 4a                                      GHIJ             |\n"
            + "+-------------------------------------------------------------------------+", dump);
        assertEquals("+-------------------------------------------------------------------------+\n"
            + "|    0: 41 42                                            AB               |\n"
            + "|    4 - <SPACES/NULS>\n"
            + "+-------------------------------------------------------------------------+",
            Arrays.toString(new byte[]{ 'A', 'B', ' ', 0 }, 0, 4).replace(System.lineSeparator(), "\n"));
        assertTrue(Arrays.areEqual(data, data.clone()));
        assertFalse(Arrays.areEqual(data, new byte[20]));
        // Arrays of different length compare unequal.
        assertFalse(Arrays.areEqual(data, new byte[2]));
    }

    @Test
    void storeNamesSplitAtSlashes()
    {
        assertArrayEquals(new String[]{ "CurrentUser", "CA" }, AddutilCP.strtoarr("CurrentUser/CA"));
        // Empty pieces between and after slashes are kept, unlike String.split's default, which
        // drops trailing ones.
        assertArrayEquals(new String[]{ "a", "", "b", "" }, AddutilCP.strtoarr("a//b/"));
        // The test expects to run on a host that is not Windows.
        assertFalse(AddutilCP.CPisWindows());
    }
}
