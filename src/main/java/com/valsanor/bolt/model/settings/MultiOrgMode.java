package com.valsanor.bolt.model.settings;

/**
 * ERROR records a failed multi-org token creation rather than an operating mode.
 */
public enum MultiOrgMode {
    OFF,            // The Shadow org is the only org and this token appears everywhere
    ONE_TO_ONE,     // The Shadow org is just like a standard launcher org, and only used for storing Reports
    MANY_TO_ONE,    // Note that this mode cannot coexist with ONE_TO_ONE for the same WSE account - once used a shadow org,
                    // no other type of org can be created with the appropriate user key
    ERROR,          // error or failure during multi-org token creation
}
