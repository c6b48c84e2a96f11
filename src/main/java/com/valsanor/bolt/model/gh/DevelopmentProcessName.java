/*
 * Named process templates, each carrying a display string, with a parser from text back to a
 * constant.
 */
package com.valsanor.bolt.model.gh;

public enum DevelopmentProcessName {
    BASIC("Basic"),
    AGILE("Agile"),
    CMMI("CMMI"),
    SCRUM("Scrum");
    private final String value;

    public String getValue() {
        return value;
    }

    private DevelopmentProcessName(String value) {
        this.value = value;
    }

    /**
     * Matches the four names ignoring case, so "Cmmi" returns CMMI; any other text returns null,
     * and a null argument throws NullPointerException at the first equalsIgnoreCase call.
     */
    public static DevelopmentProcessName parse(String value) {
        if(value.equalsIgnoreCase("basic")) {
            return DevelopmentProcessName.BASIC;
        } else if(value.equalsIgnoreCase("agile")) {
            return DevelopmentProcessName.AGILE;
        } else if(value.equalsIgnoreCase("cmmi")) {
            return DevelopmentProcessName.CMMI;
        } else if(value.equalsIgnoreCase("scrum")) {
            return DevelopmentProcessName.SCRUM;
        }
        return null;
    }
}
