/*
 * Reads values out of CMS signed-attribute tables and turns them into Java strings. Each getter
 * looks an attribute up by OID. The comment, resource-id and using-OID getters first try a
 * dedicated attribute, then fall back to one element of a sequence stored inside a shared
 * attribute, chosen by position 0, 1 or 2. Every value passes through DER2String, so an
 * unsupported ASN.1 type, a missing table or a missing attribute yields null.
 */
package com.ixtator.trusted.util.addon;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

import java.util.Enumeration;

public class TD_Sign {

    /**
     * Returns null when the attribute is absent or holds more than one value.
     */
    static public String GetCreateTime(final AttributeTable attributes) {
        return GetSimpleAttribute(attributes,"1.2.840.113549.1.9.5"); // Время создания
    }

    /**
     * The dedicated attribute wins when present; otherwise element 0 of the shared attribute's
     * sequence is used, and null comes back if neither exists.
     */
    static public String GetComment(final AttributeTable attributes) {
        String Ret; // Комментарий
        if ((Ret = GetSimpleAttribute(attributes,"1.2.643.2.45.1.1.1")) != null) return Ret;
        if ((Ret = GetSimpleAttribute(attributes,"1.3.6.1.4.1.311.2.1.120",0)) != null) return Ret;

        return null;
    }

    static public String GetResourceId(final AttributeTable attributes) {
        String Ret; // ИД ресурса
        if ((Ret = GetSimpleAttribute(attributes,"1.2.643.2.45.1.1.2")) != null) return Ret;
        if ((Ret = GetSimpleAttribute(attributes,"1.3.6.1.4.1.311.2.1.120",1)) != null) return Ret;

        return null;
    }

    static public String GetUsingOID(final AttributeTable attributes) {
        String Ret;
        if ((Ret = GetSimpleAttribute(attributes,"1.2.643.2.45.1.1.3")) != null) return Ret;
        if ((Ret = GetSimpleAttribute(attributes,"1.3.6.1.4.1.311.2.1.120",2)) != null) return Ret;

        return null;
    }

    /**
     * A null table or an absent OID gives null rather than an exception.
     */
    static public String GetSimpleAttribute(final AttributeTable attributes, final String oid) {
        if (attributes == null) return null;
        final Attribute attr = attributes.get(new DERObjectIdentifier(oid));
        if (attr == null) return null;
        return Attribute2String(attr);
    }

    /**
     * Takes the first value of the attribute, which must be an ASN1Sequence or the cast throws,
     * and returns the element at the zero-based index; an index past the end or below zero gives
     * null.
     */
    static public String GetSimpleAttribute(final AttributeTable attributes, final String oid, final int index) {
        if (attributes == null) return null;
        final Attribute attr = attributes.get(new DERObjectIdentifier(oid));
        if (attr == null) return null;
        final ASN1Sequence sequence =  (ASN1Sequence)attr.getAttrValues().getObjectAt(0).getDERObject();
        int idx = 0;
        Enumeration objs = sequence.getObjects();
        while ( objs.hasMoreElements() ) {
            final Object element = objs.nextElement();
            // idx is incremented before the test, so it counts from one: for index 2 the match
            // comes when idx reaches 3, the third element.
            if (++idx == index+1)
                return DER2String((DERObject)element);
        }
        return null;
    }

    static public String Attribute2String(final Attribute attribute) {
        String Result = null;
        final ASN1Set values = attribute.getAttrValues();
        // Zero or several values leave the result null; only a single value is converted.
        if (values.size() == 1) {
            final DERObject value = values.getObjectAt(0).getDERObject();
            Result = DER2String(value);
        }
        return Result;
    }

    /**
     * Handles object identifiers (in dotted form), the listed string types and both time types;
     * anything else, including null, fails every instanceof test and returns null.
     */
    static public String DER2String(DERObject value) {
        String Result = null;
        if (value instanceof DERObjectIdentifier) {
            Result = ((DERObjectIdentifier)value).getId();
        }
        else if (value instanceof DERBMPString) {
            Result = ((DERBMPString)value).getString();
        }
        else if (value instanceof DERIA5String) {
            Result = ((DERIA5String)value).getString();
        }
        else if (value instanceof DERUTF8String) {
            Result = ((DERUTF8String)value).getString();
        }
        else if (value instanceof DERPrintableString) {
            Result = ((DERPrintableString)value).getString();
        }
        else if (value instanceof DERVisibleString) {
            Result = ((DERVisibleString)value).getString();
        }
        else if (value instanceof DERT61String) {
            Result = ((DERT61String)value).getString();
        }
        else if (value instanceof DERUTCTime) {
            Result = ((DERUTCTime)value).getTime();
        }
        else if (value instanceof DERGeneralizedTime) {
            Result = ((DERGeneralizedTime)value).getTime();
        }
        return Result;

    }

 }
