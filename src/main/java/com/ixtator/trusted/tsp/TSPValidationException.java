package com.ixtator.trusted.tsp;

/**
 * This exception is thrown if a time-stamp or its
 * TSA certificate fails validation.
 */
public class TSPValidationException
    extends TSPException
{
    private int failureCode = -1;


    public TSPValidationException(
        String s)
    {
        super(s);
    }

    public TSPValidationException(
        String s,
        int failureCode)
    {
        super(s);

        this.failureCode = failureCode;
    }


    public int getFailureCode()
    {
        return failureCode;
    }
}
