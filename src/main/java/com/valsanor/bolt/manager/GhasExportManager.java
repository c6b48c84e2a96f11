/*
 * Uploads a SAST scan's SARIF report to GitHub code scanning. exportSarifToGhas runs a series of
 * guards, and each failed guard logs a reason and returns. The guards check the SCM type, the SAST
 * entitlement, a full commit SHA, the project id, that a non-blank report was downloaded, the
 * SARIF shape and result count, and the gzipped size. It then uploads the report as Base64-encoded
 * gzip against refs/heads/<branch>, and logUploadFailure turns a rejected response into a hint.
 * Any Exception raised inside the export is caught and logged, so none reaches the caller.
 */
package com.valsanor.bolt.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.SarifUploadResult;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ReportService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stateless apart from its three injected dependencies; each call downloads, checks and uploads
 * one report.
 */
public class GhasExportManager {

    // Max gzipped SARIF payload accepted by GitHub's code scanning upload endpoint
    private static final int MAX_GZIPPED_SARIF_SIZE_BYTES = 10 * 1024 * 1024;
    // Max number of results accepted by GitHub in a single SARIF upload
    private static final int MAX_SARIF_RESULTS_PER_UPLOAD = 5000;
    /**
     * Requires exactly 40 hex characters in either case; because matches() tests the whole string,
     * a 7-character short SHA is rejected.
     */
    private static final Pattern FULL_COMMIT_SHA_PATTERN = Pattern.compile("[0-9a-fA-F]{40}");
    /**
     * Prepended to the branch name from the message, so a branch named "main" becomes
     * "refs/heads/main".
     */
    private static final String BRANCH_REF_PREFIX = "refs/heads/";

    private final Logger logger;
    private final ScmService scmService;
    private final ReportService reportService;

    /**
     * Resolves its logger, SCM service and report service once from the container.
     */
    public GhasExportManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhasExportManager.class);
        this.scmService = ioc.get(ScmService.class);
        this.reportService = ioc.get(ReportService.class);
    }

    public void exportSarifToGhas(LogContext logContext,
                                  PublishSastResultsMsg msg,
                                  LorleRixIdentifiers wsIdentifiers,
                                  SastScanResults sastResults,
                                  String scmToken,
                                  ScmRepoIdentifiers scmRepoIdentifiers) {
        try {
            // The guards are ordered so the cheap local checks run before the report download and
            // the upload.
            if (scmService.getScmType() != ScmType.GITHUB) {
                logger.info(logContext, "Skipping GHAS export - only supported for GitHub repositories");
                return;
            }

            if (!wsIdentifiers.isSastEntitlement()) {
                logger.warn(logContext, "Skipping GHAS export - SARIF report download requires the Mend unified platform");
                return;
            }

            String commitId = msg.getCommitId();
            // The null check comes first so a missing SHA never reaches the matcher.
            if (commitId == null || !FULL_COMMIT_SHA_PATTERN.matcher(commitId).matches()) {
                logger.error(logContext, "Skipping GHAS export - commit SHA must be the full 40-character SHA of the scanned commit, got: " + commitId);
                return;
            }

            // The SAST results' project id is the key used for the report download below.
            String projectUuid = sastResults.getProjectId();
            if (StringUtils.isBlank(projectUuid)) {
                logger.error(logContext, "Skipping GHAS export - failed to resolve the project of SAST scan: " + msg.getSastScanId());
                return;
            }

            // Downloads the SARIF text with the service user's credentials; a blank result stops
            // the export on the next line.
            String sarif = reportService.downloadSastSarifReport(logContext,
                    wsIdentifiers.getWssUrl(),
                    wsIdentifiers.getServiceUserEmail(),
                    wsIdentifiers.getUserKey(),
                    projectUuid);
            if (StringUtils.isBlank(sarif)) {
                logger.error(logContext, "Skipping GHAS export - failed to download the SARIF report for project: " + projectUuid);
                return;
            }

            // validateSarif logs its own reason, so this line only returns.
            if (!validateSarif(logContext, sarif)) {
                return;
            }

            // The size limit applies to the compressed bytes, not the raw text; the limit is 10 *
            // 1024 * 1024 = 10,485,760 bytes.
            byte[] gzippedSarif = gzip(sarif);
            if (gzippedSarif.length > MAX_GZIPPED_SARIF_SIZE_BYTES) {
                logger.error(logContext, "Skipping GHAS export - gzipped SARIF size of " + gzippedSarif.length +
                        " bytes exceeds GitHub's limit of " + MAX_GZIPPED_SARIF_SIZE_BYTES + " bytes");
                return;
            }

            String ref = BRANCH_REF_PREFIX + msg.getBranchName();
            // The payload is the Base64 encoding of the gzipped bytes, sent together with the full
            // commit SHA and the branch ref.
            SarifUploadResult uploadResult = scmService.uploadCodeScanningSarif(logContext,
                    scmToken,
                    scmRepoIdentifiers,
                    commitId,
                    ref,
                    Base64.getEncoder().encodeToString(gzippedSarif));
            // A null result and a rejected result both go to logUploadFailure, which tells the two
            // apart.
            if (uploadResult == null || !uploadResult.isAccepted()) {
                logUploadFailure(logContext, uploadResult);
                return;
            }

            logger.info(logContext, "SARIF upload accepted by GitHub [SARIF_ID=" + uploadResult.getSarifId() + "]");
        } catch (Exception ex) {
            // Catches any Exception from the steps above, such as an IOException from gzip or a
            // failure in a service call, and only logs it.
            logger.error(logContext, "Failed to export SARIF report to GitHub Advanced Security", ex);
        }
    }

    /**
     * Returns true only when the text parses as a JSON object that has "version" and a "runs"
     * array and holds no more than 5000 results across all runs. Example: two runs with 3000 and
     * 2500 results give 5500 and are rejected, while exactly 5000 passes.
     */
    private boolean validateSarif(LogContext logContext, String sarif) {
        JsonObject sarifJson;
        try {
            // Malformed JSON, and a top-level value that is not an object (getAsJsonObject throws
            // then), both end up in the catch below.
            sarifJson = JsonParser.parseString(sarif).getAsJsonObject();
        } catch (Exception ex) {
            logger.error(logContext, "Skipping GHAS export - downloaded report is not a valid SARIF JSON object", ex);
            return false;
        }

        if (!sarifJson.has("version") || !sarifJson.has("runs") || !sarifJson.get("runs").isJsonArray()) {
            logger.error(logContext, "Skipping GHAS export - downloaded report is missing the SARIF version or runs");
            return false;
        }

        int totalResults = 0;
        for (JsonElement runElement : sarifJson.getAsJsonArray("runs")) {
            if (!runElement.isJsonObject()) {
                // Run entries that are not objects are ignored rather than failing validation, and
                // so are runs without a results array.
                continue;
            }
            JsonObject run = runElement.getAsJsonObject();
            if (run.has("results") && run.get("results").isJsonArray()) {
                totalResults += run.getAsJsonArray("results").size();
            }
        }

        // Strictly greater than, so a report holding exactly the limit is still uploaded.
        if (totalResults > MAX_SARIF_RESULTS_PER_UPLOAD) {
            logger.error(logContext, "Skipping GHAS export - SARIF contains " + totalResults +
                    " results, exceeding GitHub's limit of " + MAX_SARIF_RESULTS_PER_UPLOAD + " results per upload");
            return false;
        }

        return true;
    }

    private byte[] gzip(String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the text as UTF-8; closing the stream in try-with-resources writes the gzip
        // trailer, so toByteArray must come after the block or the data would be truncated.
        try (GZIPOutputStream gzipStream = new GZIPOutputStream(out)) {
            gzipStream.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // Logs a rejected upload together with a hint matching the response code
    private void logUploadFailure(LogContext logContext, SarifUploadResult uploadResult) {
        if (uploadResult == null) {
            logger.error(logContext, "GHAS export failed - SARIF upload returned no response");
            return;
        }

        String hint;
        // A null status code is mapped to "" because switching on a null String throws a
        // NullPointerException; "" falls to the default hint.
        switch (uploadResult.getStatusCode() == null ? "" : uploadResult.getStatusCode()) {
            case "403":
                hint = "GitHub Advanced Security is not enabled for the repository, or the app installation is missing the security_events write permission";
                break;
            case "404":
                hint = "repository not found or code scanning is not available for it";
                break;
            case "413":
                hint = "the SARIF payload is too large for GitHub";
                break;
            case "422":
                hint = "GitHub rejected the request - verify the commit SHA is the scanned commit and that the ref contains it";
                break;
            default:
                hint = "unexpected response";
                break;
        }

        // Logs the raw status code, so a missing code shows as "null" next to the default hint.
        logger.error(logContext, "GHAS export failed - SARIF upload rejected [RESPONSE_CODE=" + uploadResult.getStatusCode() +
                ";HINT=" + hint +
                ";ERROR_BODY=" + uploadResult.getErrorMessage() + "]");
    }

}
