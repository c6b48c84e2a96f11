/*
 * Two result values, PASS and FAIL, each carrying the same uppercase text through getValue as its
 * constant name.
 */
package com.valsanor.bolt.model.bb;

public enum CodeInsightResults {
    PASS("PASS"),FAIL("FAIL");

    private String value;

    CodeInsightResults(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
