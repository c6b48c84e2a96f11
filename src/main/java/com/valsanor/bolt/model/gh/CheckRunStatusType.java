/*
 * Status values for a check run, with OTHER as the fallback. getType upper-cases the input and
 * looks it up by constant name; null, empty or unknown text all give OTHER.
 */
package com.valsanor.bolt.model.gh;

import java.util.HashMap;
import java.util.Map;

public enum CheckRunStatusType
{
    OTHER,
    QUEUED,
    IN_PROGRESS,
    COMPLETED,
    FAILED;

    private static final Map<String, CheckRunStatusType> CONSTANTS = new HashMap<>();

    static
    {
        for (CheckRunStatusType c: values())
        {
            CONSTANTS.put(c.toString(), c);
        }
    }

    public static CheckRunStatusType getType(final String value)
    {
        if (value == null || value.isEmpty())
        {
            return OTHER;
        }

        // For example "in_progress" becomes "IN_PROGRESS" and maps to IN_PROGRESS, while "running"
        // has no entry and returns OTHER.
        CheckRunStatusType constant = CONSTANTS.get(value.toUpperCase());
        if (constant != null) {
            return constant;
        }

        return OTHER;
    }
}
