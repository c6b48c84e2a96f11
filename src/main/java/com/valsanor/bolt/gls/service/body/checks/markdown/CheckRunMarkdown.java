/*
 * Builds HTML-flavoured markdown fragments for a check-run report from a CheckRunPublishModel. The
 * fragments are token rows that carry hidden HTML comment tags, a dependency hierarchy line, and a
 * partial-failure section. Subclasses supply the status, the name and the hidden header name.
 * addPartialFailureMessage is the main path. It checks strict mode and whether partial errors or
 * valid SCA results exist. With SCA repo results it writes a header and then one table per section
 * and path; without them it writes a partial-results notice followed by each package manager's
 * pre-step warnings and errors. Most steps catch and log their own exceptions instead of
 * propagating them, so the caller still receives a report.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown;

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
 * Subclasses implement getStatus, getName and getCommentHiddenHeaderName. The log context is built
 * once from the support token of the model given to the constructor, and setCheckRunPublishModel
 * does not rebuild it.
 */
public abstract class CheckRunMarkdown implements Markdown {
    /**
     * Serves both as the heading text of the connectivity error block and as the selector that
     * getPSBErrorMessage compares against to label error details as a server response.
     */
    public static final String CONNECTIVITY = "Connectivity";
    /**
     * Heading text for pre-step failures; getPSBErrorMessage also compares against it to label
     * error details as an error description.
     */
    public static final String DEPENDENCIES_FETCH = "Dependencies fetch";
    /**
     * Key of the SCA results section that mapScaResults renders first, and then skips while
     * iterating the remaining sections.
     */
    private static final String SCA_RESULTS_GENERAL_SECTION_NAME = "general";
    /**
     * Static and non-final, so every instance shares one logger; each log call is tagged with the
     * instance's own logContext.
     */
    protected static Logger logger = new Logger4JImpl("CheckRunMarkdown");
    private final LogContext logContext;
    protected CheckRunPublishModel checkRunPublishModel;

    /**
     * The model must be non-null, because its support token is read here to build the log context.
     */
    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
        LogContext logCtx = new LogContext();
        logCtx.setLogContext(checkRunPublishModel.getSupportToken());
        logContext = logCtx;
    }

    public abstract String getStatus();

    public abstract String getName();

    public abstract String getCommentHiddenHeaderName();

    /**
     * The visible part is only the bold scan token. Branch, base branch and PR id are appended as
     * HTML comments, which stay in the raw text but do not render. For example, with branch "main"
     * and no PR id or project token, the result is "Scan token: <b>T</b>\n<!--
     * <BRANCH_NAME>main</BRANCH_NAME> -->".
     */
    protected String createScanTokenRow() {
        StringBuilder builder = new StringBuilder("Scan token: <b>").append(checkRunPublishModel.getSupportToken()).append("</b>");
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBranchName())) {
            builder.append("\n<!-- <BRANCH_NAME>")
                    .append(checkRunPublishModel.getBranchName())
                    .append("</BRANCH_NAME> -->");
        }
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBaseBranchName())) {
            builder.append("\n<!-- <BASE_BRANCH_NAME>")
                    .append(checkRunPublishModel.getBaseBranchName())
                    .append("</BASE_BRANCH_NAME> -->");
        }
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPrId())) {
            builder.append("\n<!-- <PR_ID>")
                    .append(checkRunPublishModel.getPrId())
                    .append("</PR_ID> -->");
        }
        // This guard uses StringUtils.isNotBlank, unlike the three checks above, which use
        // isNotBlankOrWhitespace.
        if (StringUtils.isNotBlank(checkRunPublishModel.getProjectToken())) {
            builder.append("<br>");
            builder
                .append("Project token: <b>")
                .append(checkRunPublishModel.getProjectToken())
                .append("</b>");
            // The project token is written twice: once visibly in bold, and once inside a hidden
            // INFO comment as a one-field JSON object.
            builder.append("<br>");
            builder
                .append("<!-- <INFO>{\"projectToken\":\"")
                .append(checkRunPublishModel.getProjectToken())
                .append("\"}</INFO> -->");
        }
        return builder.toString();
    }

    /**
     * The row ends in both a line break tag and a newline, so the next appended row starts on a
     * new rendered line and a new source line.
     */
    protected String createTotalLibrariesRow(int libCount) {
        StringBuilder builder = new StringBuilder("Total libraries scanned: <b>").append(libCount).append("</b><br/>\n");
        return builder.toString();
    }

    protected String createMigrationTokenRow() {
        return "Migration token: <b>" + checkRunPublishModel.getSupportToken() + "</b>";
    }

    protected String createSupportTokenRow() {
        return "Support token: <b>" + checkRunPublishModel.getSupportToken() + "</b>";
    }

    /**
     * Renders a dependency chain with the first library as root and the last as the flagged one.
     * Each later library is indented by two non-breaking spaces per list index. For libraries [a,
     * b, c] and type "T", the output is "<p>-> a (Root Library)</p><p>&nbsp;&nbsp; ->
     * b</p><p>&nbsp;&nbsp;&nbsp;&nbsp; -> :x: **c** (T) </p>". An empty list yields an empty
     * string.
     */
    protected String getHierarchyString(List<Library> libraries, String libraryType) {
        // A single library is both root and flagged, so it gets one flagged line and no root
        // label.
        if (libraries.size() == 1) {
            return "<p>-> :x: **" + libraries.get(0).getFilename() + "** (" + libraryType + ") </p>";
        }
        StringBuilder st = new StringBuilder();
        for (Library library : libraries) {
            // Position is found with indexOf, which returns the first equal element. A library
            // that equals an earlier one therefore takes that earlier position's indentation and
            // label.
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

    /**
     * Writes nothing unless there are partial errors or valid SCA results and strict mode is not
     * NONE. Exceptions are logged at two levels, so text appended before a failure stays in the
     * builder.
     */
    protected void addPartialFailureMessage(StringBuilder builder) {
        try {
            if (hasPartialScaScanDetails() && checkRunPublishModel.getStrictMode() != CheckRunStrictMode.NONE) {
                try {
                    ScaRepoResults scaRepoResults = checkRunPublishModel.getScaRepoResults();
                    String partialErrorPms = checkRunPublishModel.getPartialPsbScanErrorsDepsManagers();
                    boolean showInfoMessages = checkRunPublishModel.isShowStrictModeInfo();

                    if (scaRepoResults != null) {

                        // If no SCA types are available, stagesHeaderMap stays null; the header
                        // message is still appended but the result tables are skipped.
                        ScaTypes scaTypes = ScaResultsBuilderUtils.getScaTypes(logContext, logger);

                        Map<String, Map<String, List<String>>> stagesHeaderMap = null;
                        if (scaTypes != null) {
                            stagesHeaderMap = ScaResultsBuilderUtils.getFilteredRepoResults(scaRepoResults, scaTypes.getStages(), logContext, logger, showInfoMessages);
                        }

                        appendScaResultsHeaderMessage(scaRepoResults, builder, partialErrorPms);
                        if (ScaResultsBuilderUtils.isValidScaResults(scaRepoResults) && stagesHeaderMap != null) {
                            mapScaResults(builder, scaRepoResults, stagesHeaderMap, scaTypes);
                        }
                    } else {
                        // Without SCA repo results, only the partial-error package manager list
                        // can trigger output. The pre-step builder details follow the notice.
                        if (StringUtils.isNotBlankOrWhitespace(partialErrorPms)) {
                            builder.append("❗\uFE0F The scan was completed with partial results. There were issues encountered while retrieving or scanning dependencies for the following package managers: ")
                                    .append(partialErrorPms).append(". This may result in incomplete coverage of open-source dependencies used in the repository.\n\n");
                            checkForPsbErrors(builder, checkRunPublishModel.getPsbResult());
                        }
                    }

                } catch (Exception ex) {
                    logger.error(logContext, "Failed while adding sca partial results in 'addPartialFailureMessage' method", ex);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'addPartialFailureMessage' method", ex);
        }
    }

    protected boolean hasPartialScaScanErrors() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanErrorsDepsManagers());
    }

    protected boolean hasPartialScaScanWarnings() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanWarnDepsManagers());
    }

    /**
     * True when either partial error package managers are listed or the SCA repo results pass
     * validation; it gates addPartialFailureMessage.
     */
    private boolean hasPartialScaScanDetails() {
        return hasPartialScaScanErrors() || ScaResultsBuilderUtils.isValidScaResults(checkRunPublishModel.getScaRepoResults());
    }

    /**
     * Every package manager's text is collected in a separate builder and appended only after the
     * loop. An exception outside the per-manager catch therefore drops the whole block, while a
     * per-manager failure keeps any text that manager already wrote. Sections appear in this
     * order: warnings, connectivity, dependencies fetch, config.
     */
    private void checkForPsbErrors(StringBuilder builder, PreStepBuilderResult preStepBuilderResult) {
        if (preStepBuilderResult == null) {
            return;
        }
        try {
            StringBuilder psbBuilder = new StringBuilder();
            List<PreStepBuilderPackageManagerError> result = preStepBuilderResult.getResult();
            // Only a list of exactly 50 entries triggers the too-many-results notice. The entries
            // are still all rendered after it.
            if (result.size() == 50) {
                psbBuilder.append(":warning: Too many results to display, please contact Mend Support to get full logs").append("\n------------------\n");
            }
            for (PreStepBuilderPackageManagerError preStepBuilderPackageManagerError : result) {
                try {
                    // Only failed steps are kept. buildPsbWarnings then removes the warning-typed
                    // ones from these lists, so the three lists hold only errors when they are
                    // used below.
                    List<PreStepBuilderStep> connectivityErrors = preStepBuilderPackageManagerError.getConnectivity().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> configErrors = preStepBuilderPackageManagerError.getRegistryConfig().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> preStepErrors = preStepBuilderPackageManagerError.getPreStep().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> warnings = buildPsbWarnings(connectivityErrors, configErrors, preStepErrors);
                    // A package manager whose steps all succeeded gets no heading at all.
                    if (connectivityErrors.isEmpty() && configErrors.isEmpty() && preStepErrors.isEmpty() && warnings.isEmpty()) {
                        continue;
                    }
                    psbBuilder.append("## ").append(preStepBuilderPackageManagerError.getPm()).append("\n------------------\n");
                    getPSBWarningMessage(psbBuilder, warnings);
                    getPSBErrorMessage(psbBuilder, connectivityErrors, CONNECTIVITY);
                    getPSBErrorMessage(psbBuilder, preStepErrors, DEPENDENCIES_FETCH);
                    getConfigErrorMessages(psbBuilder, configErrors);
                    psbBuilder.append("\n");
                } catch (Exception ex) {
                    logger.error(
                        logContext,
                        String.format(
                            "Failed while adding partial failure message in 'checkForPsbErrors' method for package manager: %s",
                            preStepBuilderPackageManagerError != null ? preStepBuilderPackageManagerError.getPm() : "NA"),
                        ex);
                }
            }
            builder.append(psbBuilder);
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'checkForPsbErrors' method", ex);
        }
    }

    /**
     * Moves warning-typed steps out of the lists in the order config, connectivity, pre-step,
     * which fixes their order in the returned list.
     */
    private List<PreStepBuilderStep> buildPsbWarnings(List<PreStepBuilderStep> connectivityErrors, List<PreStepBuilderStep> configErrors, List<PreStepBuilderStep> preStepErrors) {
        List<PreStepBuilderStep> warnings = new ArrayList<>();
        movePsbWarnings(configErrors, warnings);
        movePsbWarnings(connectivityErrors, warnings);
        movePsbWarnings(preStepErrors, warnings);
        return warnings;
    }

    /**
     * Mutates the given list through its iterator, so callers must pass a modifiable list. An
     * exception is logged, and any steps already moved stay moved.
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
            logger.error(logContext, "Failed while adding partial failure message in 'movePsbWarnings' method", ex);
        }
    }

    /**
     * Groups warnings by their display message and lists each group's non-blank refs as
     * registries. Warnings of UNKNOWN type are skipped. A group whose refs are all blank still
     * prints its message line. Groups come from a HashMap, so their output order is not fixed.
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
                String warningMessage = PreStepBuilderErrorMap.warningMessages.get(PreStepBuilderWarning.getValue(w.getErrorType()));
                List<String> existingWarningRegistries;
                if (psbWarningMessagesMap.containsKey(warningMessage)) {
                    existingWarningRegistries = psbWarningMessagesMap.get(warningMessage);
                } else {
                    existingWarningRegistries = new ArrayList<>();
                    psbWarningMessagesMap.put(warningMessage, existingWarningRegistries);
                }

                if (StringUtils.isNotBlankOrWhitespace(w.getRef())) {
                    existingWarningRegistries.add(w.getRef());
                }
            });

            psbWarningMessagesMap.forEach((key, value) -> {
                builder.append("⚠ ").append(key).append("\n");
                if (!value.isEmpty())
                    builder.append("Registries: \n").append(value.stream().map(s -> "- " + s).collect(Collectors.joining("\n"))).append("\n\n");
            });
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getPSBWarningMessage' method", ex);
        }
    }

    /**
     * Groups config errors by error type and fills each type's template with that type's messages
     * joined by commas. For example, two errors of one type with messages "a" and "b" produce
     * format(template, "a,b"). LinkedList keeps the messages in input order.
     */
    private void getConfigErrorMessages(StringBuilder builder, List<PreStepBuilderStep> errors) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            Map<PreStepBuilderError, List<String>> fileErrors = new HashMap<>();
            errors.stream().filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                .forEach(error -> fileErrors.computeIfAbsent(PreStepBuilderError.getValue(error.getErrorType()), k -> new LinkedList<>()).add(error.getErrorMessage()));
            List<String> configErrorMessage = new LinkedList<>();
            // Each template is expected to take one argument. The templates are looked up by the
            // known error types only, because UNKNOWN was filtered out above.
            fileErrors.forEach((k, v) -> configErrorMessage.add(String.format(PreStepBuilderErrorMap.errorMessages.get(k), String.join(",", v))));
            if (!configErrorMessage.isEmpty()) {
                builder.append("### config Errors: \n" + String.join("\n", configErrorMessage)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getConfigErrorMessages' method", ex);
        }
    }

    /**
     * Each template gets the step's ref and an optional detail line. The detail is added only when
     * the error message is not blank and errorType is one of the two constants. Otherwise the
     * second argument is empty.
     */
    private void getPSBErrorMessage(StringBuilder builder, List<PreStepBuilderStep> errors, String errorType) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            // Matches both <b> and </b>, so bold HTML tags in the templates become markdown bold
            // markers.
            String htmlBoldRegex = "<\\/?b>";
            List<String> errorMessages =
                errors.stream().filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType()))).map(error -> {
                    String displayMessage =
                        PreStepBuilderErrorMap.errorMessages.get(PreStepBuilderError.getValue(error.getErrorType())).replaceAll(htmlBoldRegex, "**");
                    if (StringUtils.isNotBlank(error.getErrorMessage())) {
                        if (errorType.equals(CONNECTIVITY)) {
                            // For example, with ref "r1" and message "timeout", the second
                            // argument is "\n**Server Response:** timeout\n".
                            return String.format(displayMessage, error.getRef(), "\n**Server Response:** " + error.getErrorMessage() + "\n");
                        } else if (errorType.equals(DEPENDENCIES_FETCH)) {
                            return String.format(displayMessage, error.getRef(), "\n**Error Description:** " + error.getErrorMessage() + "\n");
                        }
                    }
                    return String.format(displayMessage, error.getRef(), "");
                }).collect(Collectors.toList());
            if (!errorMessages.isEmpty()) {
                builder.append("\n### ").append(errorType).append(" errors \n").append(String.join("\n", errorMessages)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, String.format("Failed while adding partial failure message in 'getPSBErrorMessage' method error type: %s", errorType), ex);
        }
    }

    /**
     * Picks at most one header. With partial errors, a missing or zero RESOLUTION success count
     * means the scan was not completed, and any other count means it completed with partial
     * failure. Without partial errors, WARN-level results take precedence over INFO-level ones,
     * and if neither exists nothing is written.
     */
    private void appendScaResultsHeaderMessage(ScaRepoResults results, StringBuilder builder, String partialErrorPms) {

        if (hasPartialScaScanErrors()) {
            if (results.getTotalSuccess().getOrDefault("RESOLUTION", 0) == 0) {
                builder
                        .append("❗\uFE0FThe scan wasn’t completed due to the issues encountered while retrieving or scanning dependencies for the following package managers: ")
                        .append(partialErrorPms)
                        .append(".\n<br>");
            } else {
                builder
                        .append("❗\uFE0FScan Incomplete: The scan completed with partial failure. The integration encountered issues with one or more projects in this repository, preventing their scan. The errors occurred in the following package managers: ")
                        .append(partialErrorPms)
                        .append(". Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n<br>");
            }
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "WARN")) {
            builder
                    .append("❗\uFE0FScan Warnings: The scan completed with warnings. The integration encountered issues with one or more projects in this repository. Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n<br>");
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "INFO")) {
            builder
                    .append("Scan Successful: While the scan completed successfully, additional details and messages were generated during the process.\n<br>");
        }
    }

    /**
     * A positive limited count adds a too-many-results notice before the tables.
     */
    private void mapScaResults(StringBuilder builder, ScaRepoResults scaRepoResults, Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes scaTypes) {

        if (scaRepoResults.getLimited() > 0) {
            builder.append(":warning: Too many results to display, please contact Mend Support to get full logs").append("\n------------------\n");

        }

        //Add general section results to generate the result table from the top of the CR markdown
        List<Map<String, Map<String, List<RepoResult>>>> generalSection = scaRepoResults.getResults().get(SCA_RESULTS_GENERAL_SECTION_NAME);
        if (generalSection != null) {
            mapScaSectionResults(builder, SCA_RESULTS_GENERAL_SECTION_NAME, generalSection, stagesHeaderMap, scaTypes);
        }

        // The general section was already rendered above, so it is skipped here to avoid printing
        // it twice.
        scaRepoResults.getResults().forEach((sectionKey, sectionValue) -> {
            if (!SCA_RESULTS_GENERAL_SECTION_NAME.equals(sectionKey)) {
                mapScaSectionResults(builder, sectionKey, sectionValue, stagesHeaderMap, scaTypes);
            }
        });
    }

    /**
     * Writes the section heading, then for each path a heading and a table with one row per result
     * of each stage header listed for that path. Every listed stage header must have an entry in
     * the path's results; otherwise the catch below ends output for the rest of this section.
     */
    private void mapScaSectionResults(StringBuilder builder, String sectionKey, List<Map<String, Map<String, List<RepoResult>>>> sectionValue,
            Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes detectionTypes) {

        Map<String, ScaStage> scaStages = detectionTypes.getStages();
        Map<String, Map<String, String>> responseMessages = detectionTypes.getResTypes();

        try {
            builder.append("<h3>").append(sectionKey).append("</h3>");

            sectionValue.forEach(pathList -> pathList.forEach((pathName, pathValue) -> {
                builder.append("\n\n<h4>").append(pathName).append("</h4>\n\n");  //add project

                // Stage headers are looked up by section and then by path. A missing entry gives
                // an empty list, which leaves a table with only its header rows.
                List<String> pathStageHeaders = Optional.ofNullable(stagesHeaderMap.get(sectionKey)).map(map -> map.getOrDefault(pathName, new ArrayList<>())).orElse(new ArrayList<>());

                // True if any result under the listed stages has a response message for its result
                // type and level.
                boolean hasDescription =
                    pathStageHeaders.stream()
                        .anyMatch(stageHeader -> {
                            List<RepoResult> pathValues = pathValue.get(stageHeader);
                            return pathValues.stream()
                                .anyMatch(repoResult -> Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                    .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                    .isPresent());
                        });

                // Build the table header dynamically
                String columns = "| Step    | Level           ";
                String headerSeparators = "| ------- | ------------- ";
                // The description column is added for a whole table when at least one row has a
                // description. Rows without one then get an empty cell, which keeps every row's
                // cell count equal to the header's.
                if (hasDescription) {
                    columns += "| Description ";
                    headerSeparators += "| ----------- ";
                }
                columns += "| Details " + "\n";
                headerSeparators += "| --------- |\n";

                builder.append(columns).append(headerSeparators);

                pathStageHeaders.forEach(stageHeader -> {
                    ScaStage stage = scaStages.get(stageHeader);
                    pathValue.get(stageHeader).forEach(repoResult -> {
                        String level = repoResult.getLevel();
                        // Capitalises only the first letter, so "WARN" becomes "Warn". A blank or
                        // null level gives an empty label.
                        String formattedLevel = StringUtils.isNotBlankOrWhitespace(level) ? level.substring(0, 1).toUpperCase() + level.substring(1).toLowerCase() : "";

                        builder
                            .append("| ")
                            .append(stage.getHeader())
                            .append(" | ")
                            .append(getIconByLevel(level))
                            .append(formattedLevel)
                            .append(" | ");

                        if (hasDescription) {

                            // Every "%s" in the description is replaced with the stage name. For
                            // example, "%s failed" with stage name "Resolution" gives "Resolution
                            // failed".
                            String description = Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                .map(desc -> desc.replaceAll("%s", stage.getName()))
                                .orElse("");

                            builder.append(description).append(" | ");
                        }

                        // The details cell is the row's last cell, so the row ends with a newline
                        // and no closing pipe.
                        String formattedRepoResult = formatResultMessage(repoResult.getResMsg());
                        builder.append(formattedRepoResult).append("\n");
                    });
                });

                builder.append("\n\n");
            }));
        } catch (Exception ex) {
            logger.error(logContext, "Failed while mapping sca results in 'mapScaSectionResults' method", ex);
        }
    }

    /**
     * Drops one trailing newline and turns the remaining newlines into line break tags, so a
     * multi-line message stays inside one table cell. For example, "a\nb\n" becomes "a<br>b". The
     * message must be non-null.
     */
    protected String formatResultMessage(String resMsg) {
        if (resMsg.endsWith("\n")) {
            resMsg = resMsg.substring(0, resMsg.length() - 1);
        }
        return resMsg.replaceAll("\n", "<br>");
    }

    private String getIconByLevel(String level) {
        // A null level is mapped to the empty string, so it falls through to the default and gets
        // no icon.
        switch (level == null ? "" : level) {
            case "ERROR": return "❌";
            case "WARN": return "⚠";
            case "INFO": return "ℹ️";
            default: return "" ;
        }
    }

    public CheckRunPublishModel getCheckRunPublishModel() {
        return checkRunPublishModel;
    }

    /**
     * Replaces the model used by all later rendering; the log context built in the constructor is
     * kept.
     */
    public void setCheckRunPublishModel(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }
}
