/*
 * Checks how ScaResultsBuilderUtils sorts package managers by result level: a manager with an
 * ERROR result is named as failed and one with only WARN results as warned. The "general" entry
 * carries an ERROR too, yet it is left out of the failed list while still making the scan a
 * partial failure.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.scaresults.RepoResult;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Which package managers the SCA results report as failed (strict mode fails the check run on
 * them) and which only as warned.
 */
class ScaResultsBuilderUtilsTest {

    /**
     * Builds one manager's results: a single manifest path holding one FAILED RESOLUTION result at
     * the given level.
     */
    private static List<Map<String, Map<String, List<RepoResult>>>> path(String level) {
        return List.of(Map.of("path/pom.xml", Map.of("RESOLUTION",
                List.of(RepoResult.builder().level(level).resType("FAILED").resMsg("message").build()))));
    }

    @Test
    void packageManagersWithErrorsFailAndThoseWithOnlyWarningsWarn() {
        ScaRepoResults results = ScaRepoResults.builder()
                .results(Map.of("npm", path("ERROR"), "maven", path("WARN"), "general", path("ERROR")))
                .build();

        assertEquals("npm", ScaResultsBuilderUtils.getErrorDepsManagers("", results));
        assertEquals("maven", ScaResultsBuilderUtils.getWarnDepsManagers(results));
        assertTrue(ScaResultsBuilderUtils.hasPartialScanFailure("", results));
    }
}
