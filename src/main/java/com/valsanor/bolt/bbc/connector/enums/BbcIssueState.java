/*
 * Lists issue states, each paired with a lowercase string form that getValue returns.
 */
package com.valsanor.bolt.bbc.connector.enums;

public enum BbcIssueState
{
    NEW( "new" ),
    OPEN( "open" ),
    /**
     * Its string form holds a space, so it differs from the constant name by more than case.
     */
    ON_HOLD( "on hold" ),
    RESOLVED( "resolved" ),
    DUPLICATE( "duplicate" ),
    INVALID( "invalid" ),
    WONT_FIX( "wontfix" ),
    CLOSED( "closed" );
    private final String value;

    public String getValue()
    {
        return value;
    }

    private BbcIssueState( String val )
    {
        value = val;
    }
}
