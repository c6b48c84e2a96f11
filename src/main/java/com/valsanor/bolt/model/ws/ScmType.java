/*
 * Lists the supported SCM types, each with a short code, and resolves a type from text.
 */
package com.valsanor.bolt.model.ws;

import java.util.HashMap;
import java.util.Map;

public enum ScmType {

    /**
     * OTHER shares the code "gh" with GITHUB, so getValue cannot tell the two apart.
     */
    OTHER("gh"),
    GITHUB("gh"),
    BITBUCKET("bb"),
    BITBUCKET_CLOUD("bbc"),
    GITLAB_SERVER("gls"),
    AZURE_DEVOPS("azdo");

    private static final Map<String, ScmType> CONSTANTS = new HashMap<>();

    /**
     * Indexes the constants by their names, not by their short codes.
     */
    static
    {
        for (ScmType c: values()) {
            CONSTANTS.put(c.toString(), c);
        }
    }

    /**
     * The lookup ignores case and works by constant name: "github" gives GITHUB, but "gh" is not a
     * name and gives OTHER. Null, empty or unknown text also gives OTHER.
     */
    public static ScmType getType(String value) {
        if (value != null && !value.isEmpty()) {
            ScmType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }

    public String getValue() {
        return value;
    }

    private final String value;

    ScmType(String value) {
        this.value = value;
    }
}
