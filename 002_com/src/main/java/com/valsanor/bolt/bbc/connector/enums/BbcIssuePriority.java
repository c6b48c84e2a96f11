package com.valsanor.bolt.bbc.connector.enums;

public enum BbcIssuePriority
{
    TRIVIAL( "trivial" ),
    MINOR( "minor" ),
    MAJOR( "major" ),
    CRITICAL( "critical" ),
    BLOCKER( "blocker" );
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
