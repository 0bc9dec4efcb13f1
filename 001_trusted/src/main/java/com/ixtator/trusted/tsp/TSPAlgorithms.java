package com.ixtator.trusted.tsp;

import com.ixtator.trusted.asn1.x509.X509ObjectIdentifiers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *         This interface provides a set of algorithms supported by TSP
 */
public interface TSPAlgorithms {
    public static final String GOST3411 = X509ObjectIdentifiers.gostR3411.getId();
    public static final Set ALLOWED = new HashSet(Arrays.asList(new String[]{TSPAlgorithms.GOST3411}));
}
