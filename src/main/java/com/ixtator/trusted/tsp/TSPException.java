package com.ixtator.trusted.tsp;

/**
 * This exception is thrown if a TSP request or response
 * fails for some reason.
 */
public class TSPException extends org.bouncycastle.tsp.TSPException {
    Exception underlyingException;


    public TSPException(String s) {
        super(s);
    }

    public TSPException(String s, Exception underlyingException) {
        super(s);
        this.underlyingException = underlyingException;
    }


    public Exception getUnderlyingException() {
        return underlyingException;
    }
}
