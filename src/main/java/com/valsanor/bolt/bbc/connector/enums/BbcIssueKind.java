/*
 * Each constant carries its lowercase wire text, read through getValue; TASK is the only kind.
 */
package com.valsanor.bolt.bbc.connector.enums;

public enum BbcIssueKind
{
    TASK( "task" );
    /**
     * Wire text for the kind.
     */
    private final String value;

    public String getValue()
    {
        return value;
    }

    private BbcIssueKind( String val )
    {
        value = val;
    }
}
