/*
 * Conclusions a check run can report, plus OTHER as a catch-all. getType turns a text value into a
 * constant by upper-casing it and looking it up by constant name, and never returns null.
 */
package com.valsanor.bolt.model.gh;

import java.util.HashMap;
import java.util.Map;

public enum CheckRunConclusionType
{
    OTHER,
    SUCCESS,
    FAILURE,
    NEUTRAL,
    CANCELLED,
    TIMED_OUT,
    ACTION_REQUIRED,
    SKIPPED,
    STALE;

    /**
     * Filled once in the static block and keyed by each constant's name, because an enum's default
     * toString returns that name.
     */
    private static final Map<String, CheckRunConclusionType> CONSTANTS = new HashMap<>();

    static
    {
        for (CheckRunConclusionType c: values())
        {
            CONSTANTS.put(c.toString(), c);
        }
    }

    public static CheckRunConclusionType getType(final String value)
    {
        if (value == null || value.isEmpty())
        {
            return OTHER;
        }

        // Upper-casing makes the lookup ignore case: "timed_out" finds TIMED_OUT, while
        // "timed-out" finds nothing and falls through to OTHER.
        CheckRunConclusionType constant = CONSTANTS.get(value.toUpperCase());
        if (constant != null) {
            return constant;
        }

        return OTHER;
    }
}
