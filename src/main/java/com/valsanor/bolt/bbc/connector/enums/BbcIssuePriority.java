/*
 * Holds the lowercase wire text of each priority; MAJOR is the single constant, and getValue
 * returns its text.
 */
package com.valsanor.bolt.bbc.connector.enums;

public enum BbcIssuePriority
{
    MAJOR( "major" );
    /**
     * Wire text for the priority.
     */
    private final String value;

    public String getValue()
    {
        return value;
    }

    private BbcIssuePriority( String val )
    {
        value = val;
    }
}
