/*
 * Static helpers over ScaRepoResults for the check run: the validity and level checks guard every
 * walk, the error and warn helpers turn sections into comma-joined package-manager names, and
 * getFilteredRepoResults picks the stages to show per path using a stage map such as the one
 * getScaTypes returns. That mapping is parsed lazily from an inline JSON string and cached in a
 * static field. Null lists and entries in the section, path and stage nesting are treated as empty
 * wherever emptyIfNull and the null filters apply.
 */
package com.valsanor.bolt.utils;

import com.google.gson.Gson;
import com.valsanor.bolt.model.scaresults.RepoResult;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.mapping.ScaStage;
import com.valsanor.bolt.model.scaresults.mapping.ScaTypes;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderPackageManagerError;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.utils.psb.PreStepBuilderWarning;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Reads the SCA scan results (the per-package-manager step results sent with a scan) for the
 * check run: which package managers failed or warned, and which steps of each path to show.
 *
 * The results are laid out as section (a package manager, or "general") to a list of path maps,
 * each path holding its step results keyed by stage (e.g. "RESOLUTION"). Levels are "ERROR",
 * "WARN" and "INFO".
 */
public class ScaResultsBuilderUtils {

    /**
     * Levels are compared with equals against these exact strings, so case matters and "error"
     * matches nothing.
     */
    public static final String LEVEL_ERROR = "ERROR";
    public static final String LEVEL_WARN = "WARN";
    public static final String LEVEL_INFO = "INFO";

    /**
     * Skipped when naming package managers, but still counted by isLevelInScaResults and listed by
     * getFilteredRepoResults.
     */
    private static final String GENERAL_SECTION_NAME = "general";

    /**
     * The known scan stages (key, display name, Step column header, order) and the description of
     * each result type per level. "%s" in a description is replaced by the stage name.
     */
    private static final String SCA_TYPES_JSON = "{"
            + "\"stages\":{"
            + "\"DETECTION\":{\"name\":\"detection\",\"header\":\"Detection\",\"order\":1},"
            + "\"PRE_STEP\":{\"name\":\"pre-step\",\"header\":\"Pre-step\",\"order\":2},"
            + "\"RESOLUTION\":{\"name\":\"resolution\",\"header\":\"Resolution\",\"order\":3}"
            + "},"
            + "\"resTypes\":{"
            + "\"FAILED\":{\"ERROR\":\"The %s step failed.\"},"
            + "\"PARTIAL\":{\"WARN\":\"The %s step completed with warnings.\"},"
            + "\"MESSAGE\":{\"INFO\":\"The %s step reported additional information.\"}"
            + "}"
            + "}";

    /**
     * Gson instances can be shared across threads, so one serves every parse.
     */
    private static final Gson GSON = new Gson();

    /**
     * Cached after the first successful parse; read and written only inside the synchronized
     * getScaTypes.
     */
    private static ScaTypes scaTypes;

    /**
     * The stage and result-type mapping, parsed once. Null (and logged) if it cannot be read.
     */
    public static synchronized ScaTypes getScaTypes(LogContext logContext, Logger logger) {
        // After a failed parse the field stays null, so the next call tries the parse again.
        if (scaTypes == null) {
            try {
                scaTypes = GSON.fromJson(SCA_TYPES_JSON, ScaTypes.class);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to read the SCA result types mapping", ex);
                return null;
            }
        }
        return scaTypes;
    }

    /**
     * For each section and path, the stage keys to show: known stages that have at least one
     * ERROR or WARN result (or INFO when showInfoMessages), in stage order.
     */
    public static Map<String, Map<String, List<String>>> getFilteredRepoResults(ScaRepoResults scaRepoResults,
                                                                              Map<String, ScaStage> stages,
                                                                              LogContext logContext, Logger logger,
                                                                              boolean showInfoMessages) {
        // Sections and paths appear in the order the results are iterated, as LinkedHashMap keeps
        // insertion order.
        Map<String, Map<String, List<String>>> stagesHeaderMap = new LinkedHashMap<>();
        // Invalid results or a missing stage map give an empty map, never null.
        if (!isValidScaResults(scaRepoResults) || stages == null) {
            return stagesHeaderMap;
        }
        // An exception during the walk is logged, and the sections filled so far are returned.
        try {
            scaRepoResults.getResults().forEach((sectionKey, paths) -> {
                Map<String, List<String>> pathStages = new LinkedHashMap<>();
                for (Map<String, Map<String, List<RepoResult>>> pathMap : emptyIfNull(paths)) {
                    for (Map.Entry<String, Map<String, List<RepoResult>>> path : pathMap.entrySet()) {
                        List<String> stageKeys = new ArrayList<>();
                        // A path with no stage map still gets an entry, with an empty stage list.
                        if (path.getValue() != null) {
                            path.getValue().forEach((stageKey, repoResults) -> {
                                // Stages missing from the stage map are dropped even when they
                                // hold errors. Example: RESOLUTION [INFO, WARN] and DETECTION
                                // [INFO] give [RESOLUTION]; with showInfoMessages, both are kept.
                                if (stages.containsKey(stageKey) && emptyIfNull(repoResults).stream()
                                        .anyMatch(result -> isShownLevel(result.getLevel(), showInfoMessages))) {
                                    stageKeys.add(stageKey);
                                }
                            });
                        }
                        // Only known keys were added, so stages.get always finds them; with the
                        // inline mapping DETECTION (1) sorts before RESOLUTION (3).
                        stageKeys.sort(Comparator.comparingInt(stageKey -> stages.get(stageKey).getOrder()));
                        // A path key repeated in another path map of the same section keeps the
                        // later list.
                        pathStages.put(path.getKey(), stageKeys);
                    }
                }
                stagesHeaderMap.put(sectionKey, pathStages);
            });
        } catch (Exception ex) {
            logger.error(logContext, "Failed to filter the SCA results", ex);
        }
        return stagesHeaderMap;
    }

    /**
     * True when there are results to report.
     */
    public static boolean isValidScaResults(ScaRepoResults scaRepoResults) {
        return scaRepoResults != null && scaRepoResults.getResults() != null && !scaRepoResults.getResults().isEmpty();
    }

    /**
     * True when any step result of any section has the given level.
     */
    public static boolean isLevelInScaResults(ScaRepoResults scaRepoResults, String level) {
        if (!isValidScaResults(scaRepoResults)) {
            return false;
        }
        // Includes the general section, unlike the package-manager lists.
        return scaRepoResults.getResults().values().stream().anyMatch(paths -> hasLevel(paths, level));
    }

    /**
     * The package managers (sections other than "general") with an ERROR result, comma-joined in
     * name order. Without results, the package managers the scan reported in partialScanError.
     */
    public static String getErrorDepsManagers(String partialScanError, ScaRepoResults scaRepoResults) {
        if (!isValidScaResults(scaRepoResults)) {
            // Falls back to the scan's list as given, or to an empty string when that is null too.
            return partialScanError == null ? "" : partialScanError;
        }
        // Example: npm with ERROR, maven with only WARN and general with ERROR give "npm" here and
        // "maven" from getWarnDepsManagers.
        return joinSections(scaRepoResults, LEVEL_ERROR, null);
    }

    /**
     * The package managers with a failed pre-step builder step that is not just a warning,
     * comma-joined in name order. Without results, the package managers the scan reported in
     * partialScanError.
     */
    public static String getErrorDepsManagers(String partialScanError, PreStepBuilderResult psbResult) {
        // The same fallback as above when there is no pre-step builder result list.
        if (psbResult == null || psbResult.getResult() == null) {
            return partialScanError == null ? "" : partialScanError;
        }
        TreeSet<String> packageManagers = new TreeSet<>();
        for (PreStepBuilderPackageManagerError pmResult : psbResult.getResult()) {
            // Null entries and entries without a package manager name are skipped.
            if (pmResult == null || StringUtils.isBlankOrWhitespace(pmResult.getPm())) {
                continue;
            }
            // A step counts as failed when it did not succeed and its error type is not one
            // PreStepBuilderWarning knows; null step lists and null steps are skipped.
            boolean failed = Stream.of(pmResult.getConnectivity(), pmResult.getRegistryConfig(), pmResult.getPreStep())
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .anyMatch(step -> !step.isSuccess() && !PreStepBuilderWarning.hasValue(step.getErrorType()));
            if (failed) {
                packageManagers.add(pmResult.getPm());
            }
        }
        // The TreeSet sorts the names and drops duplicates, so a package manager listed twice
        // appears once.
        return String.join(",", packageManagers);
    }

    /**
     * The package managers with a WARN result and no ERROR result, comma-joined in name order.
     */
    public static String getWarnDepsManagers(ScaRepoResults scaRepoResults) {
        if (!isValidScaResults(scaRepoResults)) {
            return "";
        }
        // A section with any ERROR result is left out, so no package manager appears in both this
        // list and the ERROR list built from the same results.
        return joinSections(scaRepoResults, LEVEL_WARN, LEVEL_ERROR);
    }

    /**
     * True when some package manager failed, by the given list or by an ERROR result.
     */
    public static boolean hasPartialScanFailure(String errorDepsManagers, ScaRepoResults scaRepoResults) {
        // Either source is enough; the ERROR check also covers the general section.
        return StringUtils.isNotBlankOrWhitespace(errorDepsManagers) || isLevelInScaResults(scaRepoResults, LEVEL_ERROR);
    }

    /**
     * Shared by the error and warn lists; a null excludedLevel means nothing is excluded.
     */
    private static String joinSections(ScaRepoResults scaRepoResults, String level, String excludedLevel) {
        TreeSet<String> packageManagers = new TreeSet<>();
        scaRepoResults.getResults().forEach((sectionKey, paths) -> {
            if (!GENERAL_SECTION_NAME.equals(sectionKey) && hasLevel(paths, level)
                    && (excludedLevel == null || !hasLevel(paths, excludedLevel))) {
                packageManagers.add(sectionKey);
            }
        });
        return String.join(",", packageManagers);
    }

    /**
     * Null path maps, stage maps, result lists and results are skipped, so any gap in the nesting
     * counts as no match.
     */
    private static boolean hasLevel(List<Map<String, Map<String, List<RepoResult>>>> paths, String level) {
        return emptyIfNull(paths).stream()
                .filter(Objects::nonNull)
                .flatMap(pathMap -> pathMap.values().stream())
                .filter(Objects::nonNull)
                .flatMap(stageMap -> stageMap.values().stream())
                .flatMap(results -> emptyIfNull(results).stream())
                .anyMatch(result -> result != null && level.equals(result.getLevel()));
    }

    /**
     * INFO counts only when asked for; any other level string never counts.
     */
    private static boolean isShownLevel(String level, boolean showInfoMessages) {
        return LEVEL_ERROR.equals(level) || LEVEL_WARN.equals(level) || (showInfoMessages && LEVEL_INFO.equals(level));
    }

    /**
     * Returns an immutable empty list, which is only read here.
     */
    private static <E> List<E> emptyIfNull(List<E> list) {
        return list == null ? List.of() : list;
    }
}
