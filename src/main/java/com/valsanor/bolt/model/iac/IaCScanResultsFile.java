/*
 * Maps one framework's IaC result JSON through Gson, with the failed checks nested under results.
 */
package com.valsanor.bolt.model.iac;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * An IaC scan result file (one per framework), with the names the scanner writes.
 */
@Getter
@Setter
public class IaCScanResultsFile {

    @SerializedName("check_type")
    private String checkType;
    /**
     * These defaults mean a file built here, or one read from JSON without results, reads as zero
     * failed checks.
     */
    private Results results = new Results();

    @Getter
    @Setter
    public static class Results {

        @SerializedName("failed_checks")
        private IaCCheck[] failedChecks = new IaCCheck[0];
    }
}
