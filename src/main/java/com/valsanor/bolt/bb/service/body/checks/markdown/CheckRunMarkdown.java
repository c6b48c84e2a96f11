/*
 * Base for check-run markdown renderers: subclasses supply name, status, type and description,
 * while this class builds token rows and a partial-failure report. addPartialFailureMessage ties
 * the report helpers together. When strict mode is not NONE and there are partial errors or valid
 * SCA results, it writes a header sentence. It then writes either per-section HTML tables of SCA
 * results or, when no SCA results exist, a per-package-manager breakdown of failed pre-step
 * builder steps. Report steps log exceptions through a log context keyed by the model's support
 * token, and addPartialFailureMessage catches everything, so a rendering failure shortens the
 * output instead of reaching the caller.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown;

import com.google.common.annotations.VisibleForTesting;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.scaresults.RepoResult;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.mapping.ScaStage;
import com.valsanor.bolt.model.scaresults.mapping.ScaTypes;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderPackageManagerError;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderStep;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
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

public abstract class CheckRunMarkdown implements Markdown {

    /**
     * Used both as visible heading text in getPSBErrorMessage and as the key there that decides
     * whether step error text is labelled 'Server Response' or 'Error Description'.
     */
    public static final String CONNECTIVITY = "Connectivity";
    public static final String DEPENDENCIES_FETCH = "Dependencies fetch";

    /**
     * Key of the SCA results section that mapScaResults renders ahead of all other sections.
     */
    private static final String SCA_RESULTS_GENERAL_SECTION_NAME = "general";

    protected static Logger logger = new Logger4JImpl("CheckRunMarkdown");
    /**
     * Built once from the support token in the constructor; replacing the model later through the
     * setter does not rebuild it.
     */
    private final LogContext logContext;

    protected CheckRunPublishModel checkRunPublishModel;
    protected String repoVulnerabilitiesUrl;
    protected String commitId;
    protected String commitUrl;

    /**
     * The model must be non-null because its support token is read immediately.
     */
    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
        LogContext logCtx = new LogContext();
        logCtx.setLogContext(this.checkRunPublishModel.getSupportToken());
        logContext = logCtx;
    }

    /**
     * Returns the description of the CheckRun
     * @return : String
     */
    abstract public String getDescription();

    /**
     * Returns the status of the CheckRun
     * @return : String
     */
    abstract public String getStatus();

    /**
     * Returns the name of the CheckRun
     * @return : String
     */
    abstract public String getName();

    /**
     * Returns the type of the CheckRun
     *
     * @return : String
     */
    public abstract String getType();

    /**
     * Always starts with the bold support token; the project token is added only when non-blank,
     * once visibly and once inside an HTML comment carrying a one-field JSON object, which stays
     * hidden when the markdown renders.
     */
    protected String createScanTokenRow() {
        StringBuilder builder = new StringBuilder("Scan token: <b>")
            .append(checkRunPublishModel.getSupportToken())
            .append("</b>");

        if (StringUtils.isNotBlank(checkRunPublishModel.getProjectToken())) {
            builder.append("<br/>");
            builder
                .append("Project token: <b>")
                .append(checkRunPublishModel.getProjectToken())
                .append("</b>");
            builder.append("<br/>");
            builder
                .append("<!-- <INFO>{\"projectToken\":\"")
                .append(checkRunPublishModel.getProjectToken())
                .append("\"}</INFO> -->");
        }

        return builder.toString();
    }

    /**
     * Example: libCount 12 yields 'Total libraries scanned: <b>12</b><br/>' plus a newline, so the
     * next row starts on its own line.
     */
    protected String createTotalLibrariesRow(int libCount) {
        StringBuilder builder = new StringBuilder()
                .append("Total libraries scanned: <b>").append(libCount).append("</b><br/>\n");
        return builder.toString();
    }

    /**
     * This row and the support token row both print the support token; only the label differs from
     * the scan token row.
     */
    protected String createMigrationTokenRow() {
        return new StringBuilder("Migration token: <b>")
                .append(checkRunPublishModel.getSupportToken())
                .append("</b>").toString();
    }

    protected String createSupportTokenRow() {
        return new StringBuilder("Support token: <b>")
                .append(checkRunPublishModel.getSupportToken())
                .append("</b>").toString();
    }

    @VisibleForTesting
    protected void addPartialFailureMessage(final StringBuilder builder) {
        // Two nested try blocks: the outer guards the gate checks, the inner guards rendering, so
        // either failure is logged and the builder keeps whatever was appended before it.
        try {
            // Reports only when there are partial PSB errors or valid SCA results, and strict mode
            // is anything other than NONE.
            if (hasPartialScaScanDetails() && checkRunPublishModel.getStrictMode() != CheckRunStrictMode.NONE) {
                try {
                    ScaRepoResults scaRepoResults = checkRunPublishModel.getScaRepoResults();
                    String partialErrorPms = checkRunPublishModel.getPartialPsbScanErrorsDepsManagers();
                    boolean showInfoMessages = checkRunPublishModel.isShowStrictModeInfo();
                    if (scaRepoResults != null) {
                        // The SCA type catalogue supplies the stage definitions; if it is null no
                        // header map is built and the tables are skipped, but the header sentence
                        // is still written.
                        final ScaTypes scaTypes = ScaResultsBuilderUtils.getScaTypes(logContext, logger);
                        Map<String, Map<String, List<String>>> stagesHeaderMap = null;
                        if (scaTypes != null) {
                            stagesHeaderMap = ScaResultsBuilderUtils
                                    .getFilteredRepoResults(scaRepoResults, scaTypes.getStages(),
                                            logContext, logger, showInfoMessages
                                    );
                        }

                        // The header sentence is written before any tables and does not depend on
                        // whether tables follow.
                        appendScaResultsHeaderMessage(scaRepoResults, builder, partialErrorPms);

                        // Tables need both valid results and a header map; otherwise only the
                        // header sentence appears.
                        if (ScaResultsBuilderUtils.isValidScaResults(scaRepoResults) && stagesHeaderMap != null) {
                            mapScaResults(builder, scaRepoResults, stagesHeaderMap, scaTypes);
                        }
                    } else if (StringUtils.isNotBlankOrWhitespace(partialErrorPms)) {
                        // Reached when SCA results are null but partial-error package managers
                        // were recorded; the generic sentence is followed by the PSB breakdown,
                        // which checkForPsbErrors skips when the model has no PSB result.
                        builder.append(
                                "❗️ The scan was completed with partial results. There were issues encountered while retrieving or scanning dependencies for the following package managers: ")
                                .append(partialErrorPms)
                                .append(
                                        ". This may result in incomplete coverage of open-source dependencies used in the repository.\n\n");
                        // append psb errors
                        checkForPsbErrors(builder, checkRunPublishModel.getPsbResult());
                    }
                } catch (Exception ex) {
                    logger.error(logContext,
                            "Failed while adding sca partial results in 'addPartialFailureMessage' method",
                            ex);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext,
                    "Failed while adding partial failure message in 'addPartialFailureMessage' method",
                    ex);
        }
    }

    /**
     * True when any package-manager names with partial errors were recorded, meaning the string is
     * neither blank nor whitespace only.
     */
    protected boolean hasPartialScaScanErrors() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanErrorsDepsManagers());
    }

    protected boolean hasPartialScaScanWarnings() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanWarnDepsManagers());
    }

    /**
     * Gate used by addPartialFailureMessage; partial warnings alone do not open it.
     */
    private boolean hasPartialScaScanDetails() {
        return hasPartialScaScanErrors() ||
                ScaResultsBuilderUtils.isValidScaResults(checkRunPublishModel.getScaRepoResults());
    }

    /**
     * Renders into a private buffer and appends it to builder only at the end, so an exception
     * outside the per-manager loop leaves builder untouched.
     */
    private void checkForPsbErrors(final StringBuilder builder, final PreStepBuilderResult preStepBuilderResult) {
        if (preStepBuilderResult == null) {
            return;
        }
        try {
            StringBuilder psbBuilder = new StringBuilder();

            final List<PreStepBuilderPackageManagerError> result = preStepBuilderResult.getResult();
            // The 'too many results' heading is prepended only when the list holds exactly 50
            // entries; any other size gets no heading.
            if (result.size() == 50) {
                psbBuilder.append("<h3>:warning: Too many results to display, please contact Mend Support to get full logs.</h3>").append("\n------------------\n");
            }
            for (final PreStepBuilderPackageManagerError preStepBuilderPackageManagerError : result) {
                try {
                    // Keeps only failed steps from each of the three step lists; collecting into
                    // new lists lets movePsbWarnings remove entries without changing the model's
                    // own lists.
                    final List<PreStepBuilderStep> connectivityErrors = preStepBuilderPackageManagerError.getConnectivity().stream().filter((x) -> !x.isSuccess()).collect(Collectors.toList());
                    final List<PreStepBuilderStep> configErrors = preStepBuilderPackageManagerError.getRegistryConfig().stream().filter((x) -> !x.isSuccess()).collect(Collectors.toList());
                    final List<PreStepBuilderStep> preStepErrors = preStepBuilderPackageManagerError.getPreStep().stream().filter((x) -> !x.isSuccess()).collect(Collectors.toList());
                    // Must run before the emptiness test below because it pulls warning-type steps
                    // out of the three error lists; a manager whose only failures are warnings
                    // still gets a section, showing warnings only.
                    final List<PreStepBuilderStep> warnings = buildPsbWarnings(connectivityErrors, configErrors, preStepErrors);
                    if (!connectivityErrors.isEmpty() || !configErrors.isEmpty() || !preStepErrors.isEmpty() || !warnings.isEmpty()) {
                        // Section order per manager: heading, warnings, connectivity errors,
                        // dependency-fetch errors, config errors, then a break.
                        psbBuilder.append("<h2>").append(preStepBuilderPackageManagerError.getPm()).append("</h2>");
                        getPSBWarningMessage(psbBuilder, warnings);
                        getPSBErrorMessage(psbBuilder, connectivityErrors, CONNECTIVITY);
                        getPSBErrorMessage(psbBuilder, preStepErrors, DEPENDENCIES_FETCH);
                        getConfigErrorMessages(psbBuilder, configErrors);
                        psbBuilder.append("<br>");
                    }
                } catch (Exception ex) {
                    // One manager's failure is logged and the loop moves on; whatever that manager
                    // had already written into psbBuilder stays in it.
                    logger.error(logContext,
                            String.format("Failed while adding partial failure message in 'checkForPsbErrors' method for package manager: %s",
                                    preStepBuilderPackageManagerError != null ? preStepBuilderPackageManagerError.getPm() : "NA"),
                            ex);
                }
            }
            builder.append(psbBuilder);
        } catch (Exception ex) {
            logger.error(logContext,
                    "Failed while adding partial failure message in 'checkForPsbErrors' method",
                    ex);
        }
    }

    private List<PreStepBuilderStep> buildPsbWarnings(final List<PreStepBuilderStep> connectivityErrors,
                                                      final List<PreStepBuilderStep> configErrors,
                                                      final List<PreStepBuilderStep> preStepErrors) {
        // Warnings are collected in the order config, connectivity, pre-step, and the three
        // argument lists are modified in place.
        final List<PreStepBuilderStep> warnings = new ArrayList<>();
        // need to move the warn enums from the error list to a warn enum list
        // set the config errors to warnings
        movePsbWarnings(configErrors, warnings);
        // set connectivity warnings
        movePsbWarnings(connectivityErrors, warnings);
        // preStepError warnings
        movePsbWarnings(preStepErrors, warnings);
        return warnings;
    }

    private void movePsbWarnings(final List<PreStepBuilderStep> errors,
                                 final List<PreStepBuilderStep> warnings) {
        try {
            // Removing through the iterator avoids a ConcurrentModificationException while
            // scanning; the list passed in must support removal.
            final Iterator<PreStepBuilderStep> iterator = errors.iterator();
            while (iterator.hasNext()) {
                final PreStepBuilderStep error = iterator.next();
                // A step counts as a warning when its error type is a known PreStepBuilderWarning
                // value; everything else stays in the error list.
                if (PreStepBuilderWarning.hasValue(error.getErrorType())) {
                    iterator.remove();
                    warnings.add(error);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext,
                    "Failed while adding partial failure message in 'movePsbWarnings' method",
                    ex);
        }
    }

    /**
     * Groups warnings by display message so a repeated warning prints once, followed by the
     * registry refs that raised it.
     */
    private void getPSBWarningMessage(final StringBuilder builder, final List<PreStepBuilderStep> warnings) {
        if (warnings.isEmpty()) {
            return;
        }
        try {
            final Map<String, List<String>> psbWarningMessagesMap = new HashMap<>();
            // UNKNOWN warning types are dropped before the message lookup.
            warnings
                    .stream()
                    .filter((warning) -> !PreStepBuilderWarning.UNKNOWN.equals(PreStepBuilderWarning.getValue(warning.getErrorType())))
                    .forEach((w) -> {
                        // The message text is the grouping key, so two warning types that map to
                        // the same text merge into one entry.
                        final String warningMessage = PreStepBuilderErrorMap.warningMessages.get(PreStepBuilderWarning.getValue(w.getErrorType()));
                        final List<String> existingWarningRegistries;
                        if (psbWarningMessagesMap.containsKey(warningMessage)) {
                            existingWarningRegistries = psbWarningMessagesMap.get(warningMessage);
                        } else {
                            existingWarningRegistries = new ArrayList<>();
                            psbWarningMessagesMap.put(warningMessage, existingWarningRegistries);
                        }
                        // A blank ref is not listed, but its message still prints; e.g. refs 'r1',
                        // '' and 'r2' under one message give one ⚠ line with a two-item Registries
                        // list.
                        if (StringUtils.isNotBlankOrWhitespace(w.getRef())) {
                            existingWarningRegistries.add(w.getRef());
                        }
                    });

            // HashMap iteration means the order of warning lines is not fixed.
            psbWarningMessagesMap.forEach((key, value) -> {
                builder.append("⚠ ").append(key).append("<br/>");
                // A message with no refs gets no Registries list.
                if (!value.isEmpty()) {
                    builder.append("<br/>Registries: <ul>")
                            .append(value.stream().map(s -> "<li>" + s + "</li>").collect(Collectors.joining()))
                            .append("</ul><br/>");
                }
            });
        } catch (Exception ex) {
            logger.error(logContext,
                    "Failed while adding partial failure message in 'getPSBWarningMessage' method",
                    ex);
        }
    }

    /**
     * Groups config errors by error type and renders one line per type, filling that type's
     * template with all its raw error messages joined by commas; e.g. two errors of one type with
     * messages 'a' and 'b' fill the template with 'a,b'.
     */
    private void getConfigErrorMessages(final StringBuilder builder, final List<PreStepBuilderStep> errors) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            final Map<PreStepBuilderError, List<String>> fileErrors = new HashMap<>();
            // UNKNOWN types are filtered out before grouping.
            errors
                    .stream()
                    .filter((error) -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                    .forEach((error) ->
                            fileErrors
                                    .computeIfAbsent(PreStepBuilderError.getValue(error.getErrorType()), k -> new LinkedList<>())
                                    .add(error.getErrorMessage()));

            final List<String> configErrorMessage = new LinkedList<>();
            fileErrors.forEach((k, v) -> configErrorMessage.add(String.format(PreStepBuilderErrorMap.errorMessages.get(k), String.join(",", v))));
            // If every error was UNKNOWN, nothing is written, not even the heading.
            if (!configErrorMessage.isEmpty()) {
                builder
                        .append("<h3>config Errors:</h3> \n" + String.join("\n", configErrorMessage))
                        .append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext,
                    "Failed while adding partial failure message in 'getConfigErrorMessages' method",
                    ex);
        }
    }

    /**
     * Turns each failed step of a known type into its template message; templates take two %s
     * slots, the step's ref and an optional detail.
     */
    private void getPSBErrorMessage(final StringBuilder builder, final List<PreStepBuilderStep> errors, final String errorType) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            List<String> errorMessages = errors
                    .stream()
                    .filter((error) -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                    .map((error) -> {
                        // Newlines in the template become <br> so its lines stay separate in the
                        // HTML.
                        final String displayMessage = PreStepBuilderErrorMap.errorMessages.get(PreStepBuilderError.getValue(error.getErrorType())).replaceAll("\\n", "<br>");
                        // Detail is added only for non-blank error text and only for the two known
                        // section types; e.g. a connectivity step with ref 'reg' and message '403'
                        // fills the slots with 'reg' and '<br><b>Server Response:</b> 403<br>'.
                        // Any other errorType gets an empty detail.
                        if (StringUtils.isNotBlank(error.getErrorMessage())) {
                            if (errorType.equals(CONNECTIVITY)) {
                                return String.format(displayMessage, error.getRef(), "<br><b>Server Response:</b> " + error.getErrorMessage() + "<br>");
                            } else if (errorType.equals(DEPENDENCIES_FETCH)) {
                                return String.format(displayMessage, error.getRef(), "<br><b>Error Description:</b> " + error.getErrorMessage() + "<br>");
                            }
                        }
                        return String.format(displayMessage, error.getRef(), "");
                    }).collect(Collectors.toList());
            if (!errorMessages.isEmpty()) {
                // The heading reads '<errorType> errors', e.g. 'Connectivity errors'.
                builder
                        .append("<h3>").append(errorType).append(" errors</h3> \n" + String.join("\n", errorMessages))
                        .append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext,
                    String.format("Failed while adding partial failure message in 'getPSBErrorMessage' method error type: %s",
                    errorType), ex);
        }
    }

    /**
     * Writes at most one sentence, chosen by priority: partial errors first, then any WARN-level
     * result, then any INFO-level result; if none of these apply, nothing is written.
     */
    private void appendScaResultsHeaderMessage(ScaRepoResults results, StringBuilder builder, String partialErrorPms) {

        if (hasPartialScaScanErrors()) {
            builder.append(
                    "❗️Scan Incomplete: The scan completed with partial failure. The integration encountered issues with one or more projects in this repository, preventing their scan. The errors occurred in the following package managers: ")
                    .append(partialErrorPms)
                    .append(
                            ". Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n");
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "WARN")) {
            builder.append(
                    "❗️Scan Warnings: The scan completed with warnings. The integration encountered issues with one or more projects in this repository. Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n");
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "INFO")) {
            builder.append(
                    "Scan Successful: While the scan completed successfully, additional details and messages were generated during the process.\n");
        }
    }

    /**
     * Renders the general section first, then every remaining section in the results map's
     * iteration order; the equality check skips general so it is not rendered twice.
     */
    private void mapScaResults(
            StringBuilder builder,
            ScaRepoResults scaRepoResults,
            Map<String, Map<String, List<String>>> stagesHeaderMap,
            ScaTypes scaTypes
    ) {
        // A positive limited count prepends the same 'too many results' heading used for the PSB
        // output.
        if (scaRepoResults.getLimited() > 0) {
            builder.append("<h3>:warning: Too many results to display, please contact Mend Support to get full logs.</h3>").append("\n------------------\n");
        }

        List<Map<String, Map<String, List<RepoResult>>>> generalSection = scaRepoResults.getResults().get(SCA_RESULTS_GENERAL_SECTION_NAME);
        if (generalSection != null)
            mapScaSectionResults(builder, SCA_RESULTS_GENERAL_SECTION_NAME, generalSection, stagesHeaderMap, scaTypes);

        scaRepoResults
                .getResults()
                .forEach((sectionKey, sectionValue) -> {
                    if (!SCA_RESULTS_GENERAL_SECTION_NAME.equals(sectionKey)) {
                        mapScaSectionResults(builder, sectionKey, sectionValue, stagesHeaderMap, scaTypes);
                    }
                });
        builder.append("<br><br>");
    }

    /**
     * Emits an h3 for the section, then for each path an h4 and a table whose rows follow the
     * stage headers listed for that section and path in stagesHeaderMap.
     */
    private void mapScaSectionResults(
            final StringBuilder builder,
            final String sectionKey,
            final List<Map<String, Map<String, List<RepoResult>>>> sectionValue,
            final Map<String, Map<String, List<String>>> stagesHeaderMap,
            final ScaTypes detectionTypes
    ) {
        Map<String, ScaStage> scaStages = detectionTypes.getStages();
        Map<String, Map<String, String>> responseMessages = detectionTypes.getResTypes();

        try {
            builder.append("<h3>").append(sectionKey).append("</h3>");
            sectionValue.forEach(
                pathList -> pathList.forEach(
                (pathName, pathValue) -> {
                    builder.append("<h4>").append(pathName).append("</h4><br>");
                    // Falls back to an empty list when either the section or the path is missing
                    // from the map, which leaves a table with only its header row.
                    List<String> pathStageHeaders = (List<String>) Optional.ofNullable(stagesHeaderMap.get(sectionKey)).map(
                            map -> map.getOrDefault(pathName, new ArrayList<>())
                    ).orElse(new ArrayList<>());

                    // The Description column appears only if at least one result in this path has
                    // a message for its result type and level; the same flag gates the header cell
                    // and every row cell, so the columns stay aligned.
                    boolean hasDescription = pathStageHeaders.stream().anyMatch(
                            stageHeader -> {
                                final List<RepoResult> pathValues = pathValue.get(stageHeader);
                                return pathValues.stream().anyMatch(
                                        (repoResult) -> Optional.ofNullable(responseMessages.get(repoResult.getResType())).map(
                                                levelMap -> levelMap.get(repoResult.getLevel())
                                        ).isPresent()
                                );
                            }
                    );

                    builder
                            .append("\n").append("\n").append("\n")
                            .append("    <table>\n")
                            .append("        <tr>\n")
                            .append("          <td style = \"font-weight:bold;text-align: center;\">Message</td>\n")
                            .append("          <td style = \"font-weight:bold;text-align: center;\">Level</td>\n")
                    ;
                    if (hasDescription) {
                        builder.append("          <td style = \"font-weight:bold;text-align: center;\">Description</td>\n");
                    }
                    builder
                            .append("          <td style = \"font-weight:bold;text-align: center;\">Details</td>\n")
                            .append("        </tr>");

                    pathStageHeaders.forEach(
                            stageHeader -> {
                                // The stage definition supplies the Message cell text (its header)
                                // and the name substituted into descriptions.
                                ScaStage stage = scaStages.get(stageHeader);
                                pathValue.get(stageHeader).forEach(
                                        (repoResult) -> {
                                            final String level = repoResult.getLevel();
                                            // Normalises level case for display: 'WARN' becomes
                                            // 'Warn'; a blank level gives an empty string.
                                            String formattedLevel = StringUtils.isNotBlankOrWhitespace(level)
                                                    ? level.substring(0, 1).toUpperCase() + level.substring(1).toLowerCase()
                                                    : "";

                                            // The Level cell is the icon followed by the formatted
                                            // level, e.g. '❌Error' for level 'ERROR'.
                                            builder
                                                    .append("<tr>\n")
                                                    .append("<td> ").append(stage.getHeader()).append(" </td>\n")
                                                    .append("<td style = \"text-align: center;\">").append(getIconByLevel(level)).append(formattedLevel).append(" </td>\n");

                                            if (hasDescription) {
                                                // Each '%s' in the description template is replaced
                                                // by the stage name; a missing template gives an
                                                // empty cell, which keeps the column count.
                                                final String description = Optional.ofNullable(
                                                        responseMessages.get(repoResult.getResType())).map(
                                                                detection -> detection.get(repoResult.getLevel())
                                                        ).map(
                                                                desc -> desc.replaceAll("%s", stage.getName())
                                                        ).orElse("");
                                                builder.append("<td> ").append(description).append(" </td>\n");
                                            }

                                            final String formattedRepoResult = formatResultMessage(repoResult.getResMsg());
                                            builder
                                                    .append("<td> ").append(formattedRepoResult).append(" </td>\n")
                                                    .append(" </tr>\n");
                                        }
                                );
                            }
                    );
                    builder.append("</table> \n");
                }
            ));
        } catch (Exception ex) {
            // Any exception stops the rest of this section and leaves the markup written so far in
            // the builder.
            logger.error(logContext,
                    "Failed while mapping sca results in 'mapScaSectionResults' method",
                    ex);
        }
    }

    /**
     * Drops one trailing newline, then turns the remaining newlines into <br>; e.g. 'a\nb\n'
     * becomes 'a<br>b'. resMsg must not be null.
     */
    protected String formatResultMessage(String resMsg) {
        if (resMsg.endsWith("\n")) {
            resMsg = resMsg.substring(0, resMsg.length() - 1);
        }
        return resMsg.replaceAll("\n", "<br>");
    }

    /**
     * Matches exact uppercase level names; any other spelling, such as 'warn', or null gets no
     * icon.
     */
    private String getIconByLevel(String level) {
        if (level == null) {
            return "";
        }
        switch (level) {
            case "ERROR":
                return "❌";
            case "WARN":
                return "\u26A0";
            case "INFO":
                return "ℹ️";
            default:
                return "";
        }
    }

    public CheckRunPublishModel getCheckRunPublishModel() {
        return checkRunPublishModel;
    }

    /**
     * Does not update the log context, which keeps the support token of the model given to the
     * constructor.
     */
    public void setCheckRunPublishModel(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }

    public String getRepoVulnerabilitiesUrl() {
        return repoVulnerabilitiesUrl;
    }

    public void setRepoVulnerabilitiesUrl(String repoVulnerabilitiesUrl) {
        this.repoVulnerabilitiesUrl = repoVulnerabilitiesUrl;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getCommitUrl() {
        return commitUrl;
    }

    public void setCommitUrl(String commitUrl) {
        this.commitUrl = commitUrl;
    }
}
