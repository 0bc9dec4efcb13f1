package com.ixtator.trusted.tsp;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *         This interface provides a set of algorithms supported by TSP
 */
public interface TSPAlgorithms {
    public static final String GOST3411 = CryptoProObjectIdentifiers.gostR3411.getId();
    public static final Set ALLOWED = new HashSet(Arrays.asList(new String[]{TSPAlgorithms.GOST3411}));
}
