/*
 * Builds the markdown and HTML text of a check run body from a CheckRunPublishModel and supplies
 * the commit status that goes with it. Subclasses give the hidden header name and may override the
 * three protected commit-status hooks. The shared row helpers format tokens, library counts and
 * dependency hierarchies. addPartialFailureMessage is the main path: once strict mode is on, it
 * writes either a header plus per-section tables built from the SCA repo results, or a generic
 * partial-results notice followed by per-package-manager pre-step error and warning blocks. Every
 * stage catches and logs its own exceptions, so text appended before a failure stays in the
 * builder.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown;

import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.scaresults.RepoResult;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.mapping.ScaStage;
import com.valsanor.bolt.model.scaresults.mapping.ScaTypes;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderPackageManagerError;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderStep;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.utils.ScaResultsBuilderUtils;
import com.valsanor.bolt.utils.psb.PreStepBuilderError;
import com.valsanor.bolt.utils.psb.PreStepBuilderErrorMap;
import com.valsanor.bolt.utils.psb.PreStepBuilderWarning;
import com.valsanor.common.imp.logger.Logger4JImpl;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * @Description - an abstract class that defines the interface for a check run markdown.
 *              a check run markdown is a markdown that represents the body of the check run.
 */
public abstract class CheckRunMarkdown implements Markdown {

    /**
     * Serves both as the section title in getPSBErrorMessage and as the key that selects which
     * extra detail line that method adds.
     */
    public static final String CONNECTIVITY = "Connectivity";
    public static final String DEPENDENCIES_FETCH = "Dependencies fetch";
    private static final String SCA_RESULTS_GENERAL_SECTION_NAME = "general";
    /**
     * Static and protected, so all subclasses and instances share one logger; each message is
     * tagged with the instance's logContext.
     */
    protected static Logger logger = new Logger4JImpl("CheckRunMarkdown");
    /**
     * Built once in the constructor from the model's support token. setCheckRunPublishModel does
     * not rebuild it, so logs keep the first model's token.
     */
    private final LogContext logContext;
    protected CheckRunPublishModel checkRunPublishModel;

    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;

        final LogContext logCtx = new LogContext();
        // The model must be non-null here, because getSupportToken is called on it at
        // construction.
        logCtx.setLogContext(this.checkRunPublishModel.getSupportToken());
        this.logContext = logCtx;
    }

    public abstract String getCommentHiddenHeaderName();

    /**
     * Subclasses can override this; by default the pull request check is always reported as
     * succeeded.
     */
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.SUCCEEDED;
    }

    /**
     * A status is produced only when a subclass overrides both the state and the check type to
     * return non-null. The description may still be null, because its hook defaults to null.
     */
    public AzdoCommitStatusDto getCommitStatusDto() {
        final AzdoCommitStateType commitState = getAzdoCommitStateType();
        final AzdoCommitCheckType commitCheckType = getAzdoCommitCheckType();
        final String description = getCommitStatusDescription();
        if (commitState != null && commitCheckType != null) {
            return new AzdoCommitStatusDto(commitCheckType, commitState, description);
        }
        return null;
    }

    protected AzdoCommitStateType getAzdoCommitStateType() {
        return null;
    }

    protected AzdoCommitCheckType getAzdoCommitCheckType() {
        return null;
    }

    protected String getCommitStatusDescription() {
        return null;
    }


    /**
     * Gives the support token as the scan token. A project token, when not blank, is added as a
     * visible row and again inside an HTML comment wrapped in INFO markers, which is not shown
     * when the markdown renders.
     */
    protected String createScanTokenRow() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Scan token: <b>").append(checkRunPublishModel.getSupportToken()).append("</b>");
        if (StringUtils.isNotBlank(checkRunPublishModel.getProjectToken())) {
            builder.append("<br>");
            builder.append("Project token: <b>").append(checkRunPublishModel.getProjectToken()).append("</b>");
            builder.append("<br>");
            builder.append("<!-- <INFO>{\"projectToken\":\"").append(checkRunPublishModel.getProjectToken()).append("\"}</INFO> -->");
        }
        return builder.toString();
    }

    /**
     * Unlike the other row helpers, this one ends with its own line break and newline, so callers
     * can append the next row directly.
     */
    protected String createTotalLibrariesRow(int libCount) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Total libraries scanned: <b>").append(libCount).append("</b><br/>\n");
        return builder.toString();
    }

    /**
     * Shows the same value that createScanTokenRow labels as the scan token, but under a different
     * label.
     */
    protected String createSupportTokenRow() {
        return "Support token: <b>" + checkRunPublishModel.getSupportToken() + "</b>";
    }

    protected String getHierarchyString(List<Library> libraries, String libraryType) {
        // A single library is shown as the flagged one. With several, the first is the root, the
        // last is flagged, and each is indented two &nbsp; per position. For [a, b, c], b gets two
        // and c gets four. An empty list yields an empty string.
        if (libraries.size() == 1) {
            return "<p>-> :x: **" + libraries.get(0).getFilename() + "** (" + libraryType + ") </p>";
        } else {
            final StringBuilder st = new StringBuilder();
            for (Library library : libraries) {
                if (libraries.indexOf(library) == 0) {
                    st.append("<p>-> ").append(library.getFilename()).append(" (Root Library)</p>");
                } else {
                    st.append("<p>");
                    for (int i = 0; i < libraries.indexOf(library); i++) {
                        st.append("&nbsp;&nbsp;");
                    }
                    st.append(" -> ");
                    if (libraries.indexOf(library) == libraries.size() - 1) {
                        st.append(":x: **").append(library.getFilename()).append("** (").append(libraryType).append(") ");
                    } else {
                        st.append(library.getFilename());
                    }
                    st.append("</p>");
                }
            }
            return st.toString();
        }
    }

    /**
     * Writes nothing unless there are partial pre-step errors or valid SCA results, and strict
     * mode is not NONE. The inner catch covers building the message, and the outer catch covers
     * the checks themselves. Both only log, so the caller's builder may hold a half-written
     * message.
     */
    protected void addPartialFailureMessage(StringBuilder builder) {
        try {
            // Both conditions read the model each time this method is called, so a model swapped
            // in with the setter takes effect on the next call.
            if (hasPartialScaScanDetails() && checkRunPublishModel.getStrictMode() != CheckRunStrictMode.NONE) {
                try {
                    final ScaRepoResults scaRepoResults = checkRunPublishModel.getScaRepoResults();
                    final String partialErrorPms = checkRunPublishModel.getPartialPsbScanErrorsDepsManagers();
                    // This flag is passed to the filter, so it controls whether INFO-level entries
                    // reach the tables.
                    final boolean showInfoMessages = checkRunPublishModel.isShowStrictModeInfo();
                    if (scaRepoResults != null) {
                        final ScaTypes scaTypes = ScaResultsBuilderUtils.getScaTypes(this.logContext,
                                this.logger);
                        // Maps section name to path name to the stage keys to show. It stays null
                        // when the SCA type definitions can't be loaded, and then only the header
                        // message is written.
                        Map<String, Map<String, List<String>>> stagesHeaderMap = null;
                        if (scaTypes != null) {
                            stagesHeaderMap = ScaResultsBuilderUtils.getFilteredRepoResults(scaRepoResults,
                                    scaTypes.getStages(), this.logContext, this.logger, showInfoMessages);
                        }
                        // The header is written even when no tables follow, because its text
                        // depends only on the results and the partial-error list.
                        appendScaResultsHeaderMessage(scaRepoResults, builder, partialErrorPms);
                        if (ScaResultsBuilderUtils.isValidScaResults(scaRepoResults) && stagesHeaderMap != null) {
                            mapScaResults(builder, scaRepoResults, stagesHeaderMap, scaTypes);
                        }
                    } else if (StringUtils.isNotBlankOrWhitespace(partialErrorPms)) {
                        builder
                                .append("\u2757\ufe0f The scan was completed with partial results. There were issues encountered while retrieving or ")
                                .append("scanning dependencies for the following package managers: ")
                                .append(partialErrorPms)
                                .append(". This may result in incomplete coverage of open-source dependencies used in the repository.")
                                .append("\n\n");

                        checkForPsbErrors(builder, checkRunPublishModel.getPsbResult());
                    }
                } catch (Exception ex) {
                    logger.error(this.logContext,
                            "Failed while adding sca partial results in 'addPartialFailureMessage' method",
                            ex);

                }
            }
        } catch (Exception ex) {
            logger.error(this.logContext,
                    "Failed while adding partial failure message in 'addPartialFailureMessage' method",
                    ex);
        }
    }

    protected boolean hasPartialScaScanErrors() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanErrorsDepsManagers());
    }

    protected boolean hasPartialScaScanWarnings() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanWarnDepsManagers());
    }

    private boolean hasPartialScaScanDetails() {
        return hasPartialScaScanErrors() || ScaResultsBuilderUtils.isValidScaResults(checkRunPublishModel.getScaRepoResults());
    }

    /**
     * Collects every package manager's section in a separate builder and appends it to the
     * caller's builder only at the end. An exception outside the per-manager loop therefore drops
     * all pre-step output. An exception inside the loop drops only the rest of that one manager.
     */
    private void checkForPsbErrors(StringBuilder builder, PreStepBuilderResult preStepBuilderResult) {
        if (preStepBuilderResult == null) {
            return;
        }
        try {
            StringBuilder psbBuilder = new StringBuilder();
            List<PreStepBuilderPackageManagerError> result = preStepBuilderResult.getResult();
            // The notice appears only when the list has exactly 50 entries; any other size, larger
            // or smaller, gets no notice.
            if(result.size() == 50) {
                psbBuilder.append(":warning: Too many results to display, please contact Mend Support to get full logs")
                        .append("\n------------------\n");
            }
            for (PreStepBuilderPackageManagerError preStepBuilderPackageManagerError : result) {
                try {
                    // Each of the three lists keeps only the failed steps. buildPsbWarnings then
                    // removes the warning-typed ones from these same lists in place, so the error
                    // lists below hold only non-warning failures.
                    List<PreStepBuilderStep> connectivityErrors = preStepBuilderPackageManagerError
                            .getConnectivity()
                            .stream()
                            .filter(x -> !x.isSuccess())
                            .collect(Collectors.toList());

                    List<PreStepBuilderStep> configErrors = preStepBuilderPackageManagerError.getRegistryConfig()
                            .stream()
                            .filter(x -> !x.isSuccess())
                            .collect(Collectors.toList());

                    List<PreStepBuilderStep> preStepErrors = preStepBuilderPackageManagerError.getPreStep()
                            .stream()
                            .filter(x -> !x.isSuccess())
                            .collect(Collectors.toList());

                    List<PreStepBuilderStep> warnings = buildPsbWarnings(connectivityErrors, configErrors, preStepErrors);

                    // Skips package managers with no failed step of any kind, so they get no
                    // heading.
                    if (connectivityErrors.isEmpty() && configErrors.isEmpty() && preStepErrors.isEmpty() && warnings.isEmpty()) {
                        continue;
                    }
                    psbBuilder.append("## ")
                            .append(preStepBuilderPackageManagerError.getPm())
                            .append("\n------------------\n");
                    // Order within a manager's block is fixed: warnings first, then connectivity
                    // errors, then dependency-fetch errors, then config errors.
                    getPSBWarningMessage(psbBuilder, warnings);
                    getPSBErrorMessage(psbBuilder, connectivityErrors, CONNECTIVITY);
                    getPSBErrorMessage(psbBuilder, preStepErrors, DEPENDENCIES_FETCH);
                    getConfigErrorMessages(psbBuilder, configErrors);
                    psbBuilder.append("\n");
                } catch (Exception ex) {
                    // The null check only protects the log text; getPm is read only when the entry
                    // is non-null.
                    logger.error(this.logContext, String.format("Failed while adding partial failure message in 'checkForPsbErrors' method for package manager: %s",
                            preStepBuilderPackageManagerError != null ? preStepBuilderPackageManagerError.getPm() : "NA"),
                            ex);
                }
            }
            builder.append(psbBuilder);
        } catch (Exception ex) {
            logger.error(this.logContext,
                    "Failed while adding partial failure message in 'checkForPsbErrors' method",
                    ex);
        }
    }

    /**
     * Moves warning-typed steps out of the three error lists into one list, in the order config,
     * then connectivity, then pre-step. The lists passed in are changed by this call.
     */
    private List<PreStepBuilderStep> buildPsbWarnings(List<PreStepBuilderStep> connectivityErrors, List<PreStepBuilderStep> configErrors,
                                                      List<PreStepBuilderStep> preStepErrors) {
        List<PreStepBuilderStep> warnings = new ArrayList<>();
        movePsbWarnings(configErrors, warnings);
        movePsbWarnings(connectivityErrors, warnings);
        movePsbWarnings(preStepErrors, warnings);
        return warnings;
    }

    /**
     * Uses the iterator's remove so that entries can be taken out while looping without breaking
     * the iteration. If an exception occurs, steps already moved stay moved and the rest stay in
     * the error list.
     */
    private void movePsbWarnings(List<PreStepBuilderStep> errors, List<PreStepBuilderStep> warnings) {
        try {
            Iterator<PreStepBuilderStep> iterator = errors.iterator();
            while (iterator.hasNext()) {
                PreStepBuilderStep error = iterator.next();
                if (PreStepBuilderWarning.hasValue(error.getErrorType())) {
                    iterator.remove();
                    warnings.add(error);
                }
            }
        } catch (Exception ex) {
            logger.error(this.logContext,
                    "Failed while adding partial failure message in 'movePsbWarnings' method",
                    ex);
        }
    }

    /**
     * Groups warnings by their display message, so several steps of the same warning type print
     * one line with all their registries. Unknown warning types are dropped. Groups are kept in a
     * HashMap, so their printed order is not fixed.
     */
    private void getPSBWarningMessage(StringBuilder builder, List<PreStepBuilderStep> warnings) {
        if (warnings.isEmpty()) {
            return;
        }
        try {
            Map<String, List<String>> psbWarningMessagesMap = new HashMap<>();
            warnings.stream()
                    .filter(warning -> !PreStepBuilderWarning.UNKNOWN.equals(PreStepBuilderWarning.getValue(warning.getErrorType())))
                    .forEach(w -> {
                        // The key is the mapped message text, not the enum. Two warning types that
                        // map to the same text are merged into one group.
                        String warningMessage = PreStepBuilderErrorMap.warningMessages.get(PreStepBuilderWarning.getValue(w.getErrorType()));
                        List<String> existingWarningRegistries;
                        if (psbWarningMessagesMap.containsKey(warningMessage)) {
                            existingWarningRegistries = psbWarningMessagesMap.get(warningMessage);
                        } else {
                            existingWarningRegistries = new ArrayList<>();
                            psbWarningMessagesMap.put(warningMessage, existingWarningRegistries);
                        }
                        // Steps with a blank ref still create their group, so a warning line can
                        // appear with no Registries list under it.
                        if (StringUtils.isNotBlankOrWhitespace(w.getRef())) {
                            existingWarningRegistries.add(w.getRef());
                        }
                    });
            psbWarningMessagesMap.forEach((key, value) -> {
                builder.append("\u26a0 ").append(key).append("\n");
                if (!value.isEmpty()) {
                    builder.append("Registries: \n")
                            .append(value.stream().map(s -> "- " + s).collect(Collectors.joining("\n")))
                            .append("\n\n");
                }
            });
        } catch (Exception ex) {
            logger.error(this.logContext,
                    "Failed while adding partial failure message in 'getPSBWarningMessage' method",
                    ex);
        }
    }

    /**
     * Groups config errors by error type in a HashMap and fills each type's template once with the
     * messages of its steps, joined by commas. For example, two steps of the same type with
     * messages a and b give that template filled with "a,b".
     */
    private void getConfigErrorMessages(StringBuilder builder, List<PreStepBuilderStep> errors) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            Map<PreStepBuilderError, List<String>> fileErrors = new HashMap<>();
            // Unknown error types are filtered out. If every error is unknown, the list below
            // stays empty and no config heading is written.
            errors.stream()
                    .filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                    .forEach(error -> fileErrors.computeIfAbsent(PreStepBuilderError.getValue(error.getErrorType()),
                            k -> new LinkedList<>()).add(error.getErrorMessage()));
            List<String> configErrorMessage = new LinkedList<>();
            fileErrors.forEach((k, v) -> configErrorMessage
                    .add(String.format(PreStepBuilderErrorMap.errorMessages.get(k),
                            String.join(",", v))));
            if (!configErrorMessage.isEmpty()) {
                builder.append("### config Errors: \n" + String.join("\n", configErrorMessage))
                        .append("\n");
            }
        } catch (Exception ex) {
            logger.error(this.logContext,
                    "Failed while adding partial failure message in 'getConfigErrorMessages' method",
                    ex);
        }
    }

    /**
     * Each known error becomes one line. Its template has the bold HTML tags turned into markdown
     * bold and is filled with the step's ref and an extra detail string. Unknown error types are
     * dropped, and the heading is written only when at least one line remains.
     */
    private void getPSBErrorMessage(StringBuilder builder, List<PreStepBuilderStep> errors, String errorType) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            // Matches both the opening and closing bold tags, because the slash is optional.
            final String htmlBoldRegex = "<\\/?b>";
            List<String> errorMessages = errors.stream()
                    .filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                    .map(error -> {
                        String displayMessage = PreStepBuilderErrorMap.errorMessages
                                .get(PreStepBuilderError.getValue(error.getErrorType()))
                                .replaceAll(htmlBoldRegex, "**");
                        // A non-blank step message adds a detail line only for the two known
                        // section types. Any other errorType, or a blank message, fills the second
                        // placeholder with an empty string.
                        if (StringUtils.isNotBlank(error.getErrorMessage())) {
                            if (errorType.equals(CONNECTIVITY)) {
                                return String.format(displayMessage, error.getRef(),
                                        "\n**Server Response:** " + error.getErrorMessage() + "\n");

                            }
                            if (errorType.equals(DEPENDENCIES_FETCH)) {
                                return String.format(displayMessage, error.getRef(),
                                        "\n**Error Description:** " + error.getErrorMessage() + "\n");
                            }
                        }
                        return String.format(displayMessage, error.getRef(), "");
                    })
                    .collect(Collectors.toList());
            if (!errorMessages.isEmpty()) {
                builder.append("\n### ").append(errorType).append(" errors \n")
                        .append(String.join("\n", errorMessages))
                        .append("\n");
            }
        } catch (Exception ex) {
            logger.error(this.logContext,
                    String.format("Failed while adding partial failure message in 'getPSBErrorMessage' method error type: %s", errorType),
                    ex);
        }
    }

    /**
     * Chooses at most one header line. Pre-step errors take priority over the result levels, and
     * WARN is checked before INFO. With errors present, a RESOLUTION success count of zero, or a
     * missing count, is reported as a scan that did not complete. Any other count is reported as a
     * partial failure. With no errors and no WARN or INFO entries, nothing is written.
     */
    private void appendScaResultsHeaderMessage(ScaRepoResults results, StringBuilder builder, String partialErrorPms) {
        if (hasPartialScaScanErrors()) {
            if (results.getTotalSuccess().getOrDefault("RESOLUTION", 0) == 0) {
                builder.append("\u2757\ufe0fThe scan wasn\u2019t completed due to the issues encountered while retrieving or scanning dependencies for the following package managers: ")
                        .append(partialErrorPms)
                        .append(".\n<br>");
            } else {
                builder.append("\u2757\ufe0fScan Incomplete: The scan completed with partial failure. The integration encountered issues with one or more projects in this repository, preventing their scan. The errors occurred in the following package managers: ")
                        .append(partialErrorPms)
                        .append(". Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n<br>");
            }
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "WARN")) {
            builder.append("\u2757\ufe0fScan Warnings: The scan completed with warnings. The integration encountered issues with one or more projects in this repository. Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n<br>");
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "INFO")) {
            builder.append("Scan Successful: While the scan completed successfully, additional details and messages were generated during the process.\n<br>");
        }
    }

    /**
     * A positive limited count adds a truncation notice above the tables.
     */
    private void mapScaResults(StringBuilder builder, ScaRepoResults scaRepoResults, Map<String, Map<String, List<String>>> stagesHeaderMap,
                               ScaTypes scaTypes) {
        if(scaRepoResults.getLimited() > 0) {
            builder.append(":warning: Too many results to display, please contact Mend Support to get full logs")
                    .append("\n------------------\n");
        }

        // The general section is written first. The loop below then skips it by name, so it is not
        // written twice, and writes the other sections in the map's iteration order.
        List<Map<String, Map<String, List<RepoResult>>>> generalSection = scaRepoResults.getResults()
                .get(SCA_RESULTS_GENERAL_SECTION_NAME);

        if (generalSection != null) {
            mapScaSectionResults(builder, SCA_RESULTS_GENERAL_SECTION_NAME, generalSection, stagesHeaderMap, scaTypes);
        }

        scaRepoResults.getResults().forEach((sectionKey, sectionValue) -> {
            if (!SCA_RESULTS_GENERAL_SECTION_NAME.equals(sectionKey)) {
                mapScaSectionResults(builder, sectionKey, sectionValue, stagesHeaderMap, scaTypes);
            }
        });
    }

    /**
     * Writes one section heading, then for each path a subheading and a table with one row per
     * result in the stages chosen for that path. An exception stops the rest of the section, but
     * anything already appended is kept.
     */
    private void mapScaSectionResults(StringBuilder builder,
                                      String sectionKey,
                                      List<Map<String, Map<String, List<RepoResult>>>> sectionValue,
                                      Map<String, Map<String, List<String>>> stagesHeaderMap,
                                      ScaTypes detectionTypes) {
        Map<String, ScaStage> scaStages = detectionTypes.getStages();
        Map<String, Map<String, String>> responseMessages = detectionTypes.getResTypes();

        try {
            builder.append("<h3>").append(sectionKey).append("</h3>");
            sectionValue.forEach(pathList -> pathList.forEach((pathName, pathValue) -> {
                builder.append("\n\n<h4>").append(pathName).append("</h4>\n\n");

                // A section or path missing from the filtered map yields an empty stage list, so
                // the table is written with only its header rows.
                List<String> pathStageHeaders = Optional.ofNullable(stagesHeaderMap.get(sectionKey))
                        .map(map -> map.getOrDefault(pathName, new ArrayList<>()))
                        .orElse(new ArrayList<>());

                // The Description column is added only when at least one shown result has a
                // message defined for its result type and level. This keeps every row of a table
                // at the same column count.
                boolean hasDescription = pathStageHeaders.stream().anyMatch(stageHeader -> {
                    List<RepoResult> pathValues = pathValue.get(stageHeader);
                    return pathValues.stream().anyMatch(repoResult ->
                            Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                    .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                    .isPresent());
                });

                String columns = "| Step    | Level           ";
                String headerSeparators = "| ------- | ------------- ";

                if (hasDescription) {
                    columns += "| Description ";
                    headerSeparators += "| ----------- ";
                }

                columns += "| Details \n";
                headerSeparators += "| --------- |\n";

                builder.append(columns).append(headerSeparators);
                pathStageHeaders.forEach(stageHeader -> {
                    ScaStage stage = scaStages.get(stageHeader);
                    pathValue.get(stageHeader).forEach(repoResult -> {
                        String level = repoResult.getLevel();
                        // Normalizes the level's case, for example WARN becomes Warn. A blank
                        // level gives an empty text.
                        String formattedLevel = StringUtils.isNotBlankOrWhitespace(level) ? level.substring(0, 1).toUpperCase()
                                + level.substring(1).toLowerCase() : "";

                        // The icon is chosen from the raw level, so a lower-case level gets its
                        // text formatted but no icon.
                        builder.append("| ").append(stage.getHeader()).append(" | ")
                                .append(getIconByLevel(level)).append(formattedLevel).append(" | ");

                        if (hasDescription) {
                            // Rows without a matching message get an empty cell, so their columns
                            // stay aligned with rows that have one. Every literal %s in the
                            // message is replaced with the stage name.
                            String description = Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                    .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                    .map(desc -> desc.replaceAll("%s", stage.getName()))
                                    .orElse("");
                            builder.append(description).append(" | ");
                        }

                        String formattedRepoResult = formatResultMessage(repoResult.getResMsg());
                        builder.append(formattedRepoResult).append("\n");
                    });
                });

                builder.append("\n\n");
            }));
        } catch (Exception ex) {
            logger.error(this.logContext,
                    "Failed while mapping sca results in 'mapScaSectionResults' method",
                    ex);
        }
    }

    /**
     * Removes only one trailing newline, then turns each remaining newline into a line break so
     * that a multi-line message stays inside one table cell. For example, "a\nb\n" becomes
     * "a<br>b".
     */
    protected String formatResultMessage(String resMsg) {
        if (resMsg.endsWith("\n")) {
            resMsg = resMsg.substring(0, resMsg.length() - 1);
        }
        return resMsg.replaceAll("\n", "<br>");
    }

    private String getIconByLevel(String level) {
        // A null level is mapped to an empty string so that the switch does not throw. Matching is
        // case-sensitive and exact, and any other value gets no icon.
        switch (level == null ? "" : level) {
            case "ERROR":
                return "\u274c";
            case "WARN":
                return "\u26a0";
            case "INFO":
                return "\u2139\ufe0f";
            default:
                return "";
        }
    }

    public CheckRunPublishModel getCheckRunPublishModel() {
        return checkRunPublishModel;
    }

    /**
     * Replacing the model changes every later row and message, but not logContext, which keeps the
     * first model's support token.
     */
    public void setCheckRunPublishModel(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }
}
