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

    static public String GetCreateTime(final AttributeTable attributes) {
        return GetSimpleAttribute(attributes,"1.2.840.113549.1.9.5"); // Время создания
    }

    static public String GetComment(final AttributeTable attributes) {
        String Ret; // Комментарий
        if ((Ret = GetSimpleAttribute(attributes,"1.2.643.2.45.1.1.1")) != null) return Ret;
        // Falls back to element 0 of the shared attribute; the resource id and usage OID read
        // elements 1 and 2 of it.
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
     * Returns null when the table is null or the attribute is absent.
     */
    static public String GetSimpleAttribute(final AttributeTable attributes, final String oid) {
        if (attributes == null) return null;
        final Attribute attr = attributes.get(new DERObjectIdentifier(oid));
        if (attr == null) return null;
        return Attribute2String(attr);
    }

    /**
     * Returns the element at the zero-based index inside the first value of the attribute, or null
     * when the sequence is shorter.
     */
    static public String GetSimpleAttribute(final AttributeTable attributes, final String oid, final int index) {
        if (attributes == null) return null;
        final Attribute attr = attributes.get(new DERObjectIdentifier(oid));
        if (attr == null) return null;
        // The first value must be an ASN1Sequence, or the cast throws.
        final ASN1Sequence as =  (ASN1Sequence)attr.getAttrValues().getObjectAt(0).getDERObject();
        int idx = 0;
        Enumeration objs = as.getObjects();
        while ( objs.hasMoreElements() ) {
            final Object obj1 = objs.nextElement();
            // The counter is one-based, so index 0 matches the first element.
            if (++idx == index+1)
                return DER2String((DERObject)obj1);
        }
        return null;
    }

    static public String Attribute2String(final Attribute attribute) {
        String Result = null;
        final ASN1Set v1 = attribute.getAttrValues();
        // Returns null unless the attribute has exactly one value, so multi-valued attributes are
        // never converted.
        if (v1.size() == 1) {
            final DERObject v3 = v1.getObjectAt(0).getDERObject();
            Result = DER2String(v3);
        }
        return Result;
    }

    /**
     * Any type not listed here, including null, gives null. Both time types are returned as the
     * string from getTime, not as a Date.
     */
    static public String DER2String(DERObject v1) {
        String Result = null;
        if (v1 instanceof DERObjectIdentifier) {
            Result = ((DERObjectIdentifier)v1).getId();
        }
        else if (v1 instanceof DERBMPString) {
            Result = ((DERBMPString)v1).getString();
        }
        else if (v1 instanceof DERIA5String) {
            Result = ((DERIA5String)v1).getString();
        }
        else if (v1 instanceof DERUTF8String) {
            Result = ((DERUTF8String)v1).getString();
        }
        else if (v1 instanceof DERPrintableString) {
            Result = ((DERPrintableString)v1).getString();
        }
        else if (v1 instanceof DERVisibleString) {
            Result = ((DERVisibleString)v1).getString();
        }
        else if (v1 instanceof DERT61String) {
            Result = ((DERT61String)v1).getString();
        }
        else if (v1 instanceof DERUTCTime) {
            Result = ((DERUTCTime)v1).getTime();
        }
        else if (v1 instanceof DERGeneralizedTime) {
            Result = ((DERGeneralizedTime)v1).getTime();
        }
        return Result;

    }

 }
