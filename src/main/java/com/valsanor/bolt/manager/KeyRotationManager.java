/*
 * Rotates service-user keys for Bitbucket, Azure DevOps and GitHub rows against the CORE API and
 * records each outcome on the row. Batch entry points fetch rows due for rotation and run a
 * per-row routine that returns null on success or an error-type string. That string feeds a
 * RotationCounters tally and a per-SCM failure-timestamp writer; targeted entry points do the same
 * for one row looked up by id. Bitbucket and Azure DevOps rows get the new key written back, and a
 * save that still fails after retries ends the batch, because CORE already holds a key the row
 * lacks. GitHub rows hold no key, so their save only records rotation timestamps, and every call
 * returns a KeyRotationSummary built from the tally.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.AbsModel;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.KeyRotatable;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.service.UserService;
import com.valsanor.common.exception.WsApiException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Keeps no per-call state beyond the injected services; every entry point builds its own counters
 * and, for GitHub, its own environment cache.
 */
public class KeyRotationManager {

  /**
   * Total save attempts per row in persist, including the first; once all of them fail, the row
   * counts as dbSaveFailed.
   */
  private static final int PERSIST_MAX_ATTEMPTS = 3;

  /**
   * Error types returned by the per-row routines become the keys of the summary's errors-by-type
   * map, while a null in their place means the row succeeded.
   */
  private static final String ERR_API_CALL = "apiCallFailed";
  private static final String ERR_CORE_ERROR = "coreErrorResponse";
  private static final String ERR_NULL_RESPONSE = "nullResponse";
  private static final String ERR_DB_SAVE = "dbSaveFailed";
  private static final String ERR_PRECONDITION = "preconditionFailed";
  private static final String ERR_USER_RESOLUTION = "userResolutionFailed";

  /**
   * Labels used only in log lines, the abort reason and the category text passed to
   * categorizeApiError.
   */
  private static final String SCM_BITBUCKET = "Bitbucket";
  private static final String SCM_AZDO = "Azure DevOps";
  private static final String SCM_GITHUB = "GitHub";

  private final Logger logger;
  private final BoltDataService boltDataService;
  private final UserService userService;

  /**
   * Resolves the logger, data service and user service from the container once and keeps them for
   * the instance's lifetime.
   */
  public KeyRotationManager(IocContainer ioc) {
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(KeyRotationManager.class);
    this.boltDataService = ioc.get(BoltDataService.class);
    this.userService = ioc.get(UserService.class);
  }

  /**
   * Rotates one page of up to batchSize Bitbucket installations, in query order. ignoreKeysAfter
   * and includeFailed go to the query and, when includeFailed is false, to the count of rows held
   * back by an earlier failure. The loop breaks at the first dbSaveFailed row, leaving later rows
   * untouched for another run.
   */
  public KeyRotationSummary rotateBitbucketKeys(
      LogContext logContext, Date ignoreKeysAfter, int batchSize, boolean includeFailed) {

    List<BitbucketAppInstallationProperties> batch =
        boltDataService.getBitbucketAppInstallationsNeedingRotation(
            ignoreKeysAfter, batchSize, includeFailed);

    logger.info(
        logContext,
        "Bitbucket key rotation batch: " + batch.size() + " installation(s) to process");

    RotationCounters counters = new RotationCounters();
    for (BitbucketAppInstallationProperties bb : batch) {
      String errorType = rotateBitbucketRow(logContext, bb, counters);
      if (recordAndStop(
          logContext,
          SCM_BITBUCKET,
          bb,
          bb.getId(),
          errorType,
          counters,
          boltDataService::setBitbucketAppInstallationRotationFailedAt)) {
        break;
      }
    }

    // With includeFailed true the previously failed rows are in the batch itself, so none count as
    // skipped; a failed count call yields -1.
    long skippedPreviouslyFailed =
        includeFailed ? 0 : countBitbucketSkipped(logContext, ignoreKeysAfter);
    // A full page means more rows may remain: batchSize 50 with 50 rows returned gives true, 37
    // rows gives false. toSummary forces this to false after an abort.
    boolean hasMore = (batch.size() == batchSize);
    return counters.toSummary(skippedPreviouslyFailed, hasMore, logContext);
  }

  /**
   * Same flow as the Bitbucket batch, applied to Azure DevOps integrations and their failure
   * stamp.
   */
  public KeyRotationSummary rotateAzdoKeys(
      LogContext logContext, Date ignoreKeysAfter, int batchSize, boolean includeFailed) {

    List<AzdoIntegrationProperties> batch =
        boltDataService.getAzdoIntegrationsNeedingRotation(ignoreKeysAfter, batchSize, includeFailed);

    logger.info(
        logContext,
        "Azure DevOps key rotation batch: " + batch.size() + " integration(s) to process");

    RotationCounters counters = new RotationCounters();
    for (AzdoIntegrationProperties azdo : batch) {
      String errorType = rotateAzdoRow(logContext, azdo, counters);
      if (recordAndStop(
          logContext,
          SCM_AZDO,
          azdo,
          azdo.getId(),
          errorType,
          counters,
          boltDataService::setAzdoIntegrationRotationFailedAt)) {
        break;
      }
    }

    long skippedPreviouslyFailed =
        includeFailed ? 0 : countAzdoSkipped(logContext, ignoreKeysAfter);
    boolean hasMore = (batch.size() == batchSize);
    return counters.toSummary(skippedPreviouslyFailed, hasMore, logContext);
  }

  /**
   * Rotates a page of GitHub installations. Here each failed row is tallied and stamped without
   * leaving the loop, so a dbSaveFailed row does not abort the page.
   */
  public KeyRotationSummary rotateGithubKeys(
      LogContext logContext, Date ignoreKeysAfter, int batchSize, boolean includeFailed) {

    List<GitHubAppInstallationProperties> batch =
        boltDataService.getGithubInstallationsNeedingRotation(
            ignoreKeysAfter, batchSize, includeFailed);

    logger.info(
        logContext,
        "GitHub key rotation batch: " + batch.size() + " installation(s) to process");

    // Shared by all rows of this batch, so installations pointing at the same environment record
    // trigger one lookup; only complete environments are stored.
    Map<String, WssEnvProperties> envCache = new HashMap<>();
    RotationCounters counters = new RotationCounters();

    for (GitHubAppInstallationProperties gh : batch) {
      String errorType = rotateGithubRow(logContext, gh, envCache, counters);
      counters.record(errorType);
      if (errorType != null) {
        stampFailure(
            logContext, gh, SCM_GITHUB, gh.getId(), boltDataService::setGithubInstallationRotationFailedAt);
      }
    }

    long skippedPreviouslyFailed =
        includeFailed ? 0 : countGithubSkipped(logContext, ignoreKeysAfter);
    boolean hasMore = (batch.size() == batchSize);
    return counters.toSummary(skippedPreviouslyFailed, hasMore, logContext);
  }

  /**
   * Rotates one Bitbucket installation by id, whatever its rotation timestamps. A missing row is
   * tallied as preconditionFailed and nothing is stamped, since no row exists.
   */
  public KeyRotationSummary rotateBitbucketInstallation(LogContext logContext, String id) {
    BitbucketAppInstallationProperties bb =
        boltDataService.getById(id, BitbucketAppInstallationProperties.class);

    logger.info(logContext, "Targeted Bitbucket key rotation [ID=" + id + "]");

    RotationCounters counters = new RotationCounters();
    if (bb == null) {
      logger.error(logContext, "Bitbucket installation not found [ID=" + id + "]");
      counters.record(ERR_PRECONDITION);
      return counters.toSummary(0, false, logContext);
    }
    String errorType = rotateBitbucketRow(logContext, bb, counters);
    // The stop flag is ignored here; with a single row, an abort only marks the summary as aborted
    // and carries the reason.
    recordAndStop(
        logContext,
        SCM_BITBUCKET,
        bb,
        id,
        errorType,
        counters,
        boltDataService::setBitbucketAppInstallationRotationFailedAt);

    // Targeted path processes exactly one row, so there's no pagination cursor to advance.
    return counters.toSummary(0, false, logContext);
  }

  /**
   * Targeted Azure DevOps rotation, following the same flow as the Bitbucket variant.
   */
  public KeyRotationSummary rotateAzdoIntegration(LogContext logContext, String id) {
    AzdoIntegrationProperties azdo =
        boltDataService.getById(id, AzdoIntegrationProperties.class);

    logger.info(logContext, "Targeted Azure DevOps key rotation [ID=" + id + "]");

    RotationCounters counters = new RotationCounters();
    if (azdo == null) {
      logger.error(logContext, "Azure DevOps integration not found [ID=" + id + "]");
      counters.record(ERR_PRECONDITION);
      return counters.toSummary(0, false, logContext);
    }
    String errorType = rotateAzdoRow(logContext, azdo, counters);
    recordAndStop(
        logContext,
        SCM_AZDO,
        azdo,
        id,
        errorType,
        counters,
        boltDataService::setAzdoIntegrationRotationFailedAt);

    return counters.toSummary(0, false, logContext);
  }

  /**
   * Targeted GitHub rotation; a fresh env cache is passed because only one row is processed.
   */
  public KeyRotationSummary rotateGithubInstallation(LogContext logContext, String id) {
    GitHubAppInstallationProperties gh =
        boltDataService.getById(id, GitHubAppInstallationProperties.class);

    logger.info(logContext, "Targeted GitHub key rotation [ID=" + id + "]");

    RotationCounters counters = new RotationCounters();
    if (gh == null) {
      logger.error(logContext, "GitHub installation not found [ID=" + id + "]");
      counters.record(ERR_PRECONDITION);
      return counters.toSummary(0, false, logContext);
    }
    String errorType = rotateGithubRow(logContext, gh, new HashMap<>(), counters);
    counters.record(errorType);
    if (errorType != null) {
      stampFailure(logContext, gh, SCM_GITHUB, id, boltDataService::setGithubInstallationRotationFailedAt);
    }

    return counters.toSummary(0, false, logContext);
  }

  /**
   * Rotates the main key and then, when both shadow fields are set, the shadow key, saving after
   * each so CORE and the row differ by at most one unsaved key at any moment. Returns null on
   * success or an error type. WsApiException is split into CORE and API-call failures; any other
   * exception is reported as userResolutionFailed.
   */
  private String rotateBitbucketRow(
      LogContext logContext, BitbucketAppInstallationProperties bb, RotationCounters counters) {

    String id = bb.getId();
    String user = bb.getWsServiceUserEmail();

    logger.info(
        logContext,
        "Rotating Bitbucket service-user key [ID="
            + id
            + ";ORG="
            + bb.getWsOrgToken()
            + ";USER="
            + user
            + "]");
    try {
      String wssUrl = bb.getWsEnvUrl();
      String currentMainKey = bb.getWsServiceUserKey();
      // A blank environment URL or current key returns before any CORE call is made for this row.
      if (!hasRotationContext(logContext, SCM_BITBUCKET, id, wssUrl, currentMainKey)) {
        return ERR_PRECONDITION;
      }

      // The shadow key is rotated only when both its org token and key are non-blank; with just
      // one of them set, the shadow step is skipped without an error.
      boolean hasShadow =
          StringUtils.isNotBlank(bb.getWsShadowOrgToken())
              && StringUtils.isNotBlank(bb.getWsShadowServiceUserKey());

      // Rotate the main key and persist it. When a shadow key follows, the main save leaves the
      // rotation timestamps untouched; the save after the shadow key stamps them.
      String newMainKey =
          rotateServiceUserKey(logContext, wssUrl, bb.getWsOrgToken(), currentMainKey);
      if (newMainKey == null) {
        logger.error(
            logContext,
            "Null response rotating Bitbucket main key [ID=" + id + ";USER=" + user + "]");
        return ERR_NULL_RESPONSE;
      }
      // The in-memory row takes the new key before the save; if the save fails, the object still
      // carries it.
      bb.setWsServiceUserKey(newMainKey);
      // With a shadow key pending, the main save uses plain persist so lastRotatedAt is set only
      // once both keys are stored. If the shadow step then fails, the row keeps its new main key
      // with its old timestamps and receives a failure stamp.
      boolean mainStored =
          hasShadow
              ? persist(logContext, bb, SCM_BITBUCKET, id)
              : persistRotated(logContext, bb, SCM_BITBUCKET, id);
      if (!mainStored) {
        return ERR_DB_SAVE;
      }
      logger.info(logContext, "Rotated Bitbucket main key [ID=" + id + ";USER=" + user + "]");

      // Rotate the shadow key and persist it together with the rotation timestamps.
      if (hasShadow) {
        String newShadowKey =
            rotateServiceUserKey(
                logContext, wssUrl, bb.getWsShadowOrgToken(), bb.getWsShadowServiceUserKey());
        if (newShadowKey == null) {
          logger.error(logContext, "Null response rotating Bitbucket shadow key [ID=" + id + "]");
          return ERR_NULL_RESPONSE;
        }
        bb.setWsShadowServiceUserKey(newShadowKey);
        if (!persistRotated(logContext, bb, SCM_BITBUCKET, id)) {
          return ERR_DB_SAVE;
        }
        logger.info(logContext, "Rotated Bitbucket shadow key [ID=" + id + "]");
      }

      logger.info(
          logContext,
          "Rotated Bitbucket service-user key(s) [ID="
              + id
              + ";USER="
              + user
              + "] -> success");
      return null;

    } catch (WsApiException wae) {
      // CORE rejections and failed calls are tallied by code inside categorizeApiError as well as
      // returned.
      return categorizeApiError(logContext, wae, SCM_BITBUCKET, id, user, counters);
    } catch (Exception e) {
      // Any other exception, such as a runtime failure from the user service, is reported under
      // userResolutionFailed.
      logger.error(
          logContext,
          "User/environment resolution failed for Bitbucket [ID="
              + id
              + ";USER="
              + user
              + "]",
          e);
      return ERR_USER_RESOLUTION;
    }
  }

  /**
   * Same main-then-shadow sequence as the Bitbucket routine, applied to an Azure DevOps
   * integration.
   */
  private String rotateAzdoRow(
      LogContext logContext, AzdoIntegrationProperties azdo, RotationCounters counters) {

    String id = azdo.getId();
    String user = azdo.getWsServiceUserEmail();

    logger.info(
        logContext,
        "Rotating Azure DevOps service-user key [ID="
            + id
            + ";ORG="
            + azdo.getWsOrgToken()
            + ";USER="
            + user
            + "]");
    try {
      String wssUrl = azdo.getWsEnvUrl();
      String currentMainKey = azdo.getWsServiceUserKey();
      if (!hasRotationContext(logContext, SCM_AZDO, id, wssUrl, currentMainKey)) {
        return ERR_PRECONDITION;
      }

      boolean hasShadow =
          StringUtils.isNotBlank(azdo.getWsShadowOrgToken())
              && StringUtils.isNotBlank(azdo.getWsShadowServiceUserKey());

      // Rotate the main key and persist it. When a shadow key follows, the main save leaves the
      // rotation timestamps untouched; the save after the shadow key stamps them.
      String newMainKey =
          rotateServiceUserKey(logContext, wssUrl, azdo.getWsOrgToken(), currentMainKey);
      if (newMainKey == null) {
        logger.error(
            logContext,
            "Null response rotating Azure DevOps main key [ID=" + id + ";USER=" + user + "]");
        return ERR_NULL_RESPONSE;
      }
      azdo.setWsServiceUserKey(newMainKey);
      // As for Bitbucket, only the last save of the row writes the rotation timestamps.
      boolean mainStored =
          hasShadow
              ? persist(logContext, azdo, SCM_AZDO, id)
              : persistRotated(logContext, azdo, SCM_AZDO, id);
      if (!mainStored) {
        return ERR_DB_SAVE;
      }
      logger.info(logContext, "Rotated Azure DevOps main key [ID=" + id + ";USER=" + user + "]");

      // Rotate the shadow key and persist it together with the rotation timestamps.
      if (hasShadow) {
        String newShadowKey =
            rotateServiceUserKey(
                logContext, wssUrl, azdo.getWsShadowOrgToken(), azdo.getWsShadowServiceUserKey());
        if (newShadowKey == null) {
          logger.error(
              logContext, "Null response rotating Azure DevOps shadow key [ID=" + id + "]");
          return ERR_NULL_RESPONSE;
        }
        azdo.setWsShadowServiceUserKey(newShadowKey);
        if (!persistRotated(logContext, azdo, SCM_AZDO, id)) {
          return ERR_DB_SAVE;
        }
        logger.info(logContext, "Rotated Azure DevOps shadow key [ID=" + id + "]");
      }

      logger.info(
          logContext,
          "Rotated Azure DevOps service-user key(s) [ID="
              + id
              + ";USER="
              + user
              + "] -> success");
      return null;

    } catch (WsApiException wae) {
      return categorizeApiError(logContext, wae, SCM_AZDO, id, user, counters);
    } catch (Exception e) {
      logger.error(
          logContext,
          "User/environment resolution failed for Azure DevOps [ID="
              + id
              + ";USER="
              + user
              + "]",
          e);
      return ERR_USER_RESOLUTION;
    }
  }

  /**
   * Resolves the environment, looks up the base user key by installation id and rotates it. It
   * then rotates the shadow user's key when both shadow fields are set, and finally saves the row
   * to record timestamps. It returns at the first failure, so a shadow failure leaves the base key
   * already rotated in CORE with no success timestamp.
   */
  private String rotateGithubRow(
      LogContext logContext,
      GitHubAppInstallationProperties gh,
      Map<String, WssEnvProperties> envCache,
      RotationCounters counters) {

    String id = gh.getId();
    String ghInstall = gh.getGhInstallationId();

    try {
      // A blank id or incomplete environment throws IllegalStateException, which the catch below
      // turns into userResolutionFailed.
      WssEnvProperties env = resolveEnvProperties(gh.getWsEnvPropertiesId(), envCache);
      String wssUrl = env.getEnvironmentUrl();
      String wssAccessToken = env.getWssAccessToken();

      // The user keys are looked up at runtime; rotate the base key and, if configured, the shadow key.
      String baseUserKey = userService.getUserKeysByScmInstallId(logContext, wssUrl, wssAccessToken, ghInstall);
      // A blank key leaves nothing to rotate, and no regeneration call has been made yet.
      if (StringUtils.isBlank(baseUserKey)) {
        logger.error(
            logContext,
            "Could not resolve the base user key for GitHub [ID="
                + id
                + ";GH_INSTALL="
                + ghInstall
                + "]");
        return ERR_USER_RESOLUTION;
      }
      String baseError =
          rotateGithubUserKey(
              logContext, wssUrl, gh.getWsOrgToken(), baseUserKey, "base", id, ghInstall, counters);
      if (baseError != null) {
        return baseError;
      }

      // By this point the base key is already rotated, yet any failure below still reports the
      // whole row as failed.
      if (StringUtils.isNotBlank(gh.getShadowOrgToken())
          && StringUtils.isNotBlank(gh.getShadowUser())) {
        String shadowUserKey =
            userService.getDefaultWsUserKeys(logContext, wssUrl, wssAccessToken, gh.getShadowUser());
        if (StringUtils.isBlank(shadowUserKey)) {
          logger.error(
              logContext,
              "Could not resolve the shadow user key for GitHub [ID="
                  + id
                  + ";SHADOW_USER="
                  + gh.getShadowUser()
                  + "]");
          return ERR_USER_RESOLUTION;
        }
        String shadowError =
            rotateGithubUserKey(
                logContext,
                wssUrl,
                gh.getShadowOrgToken(),
                shadowUserKey,
                "shadow",
                id,
                ghInstall,
                counters);
        if (shadowError != null) {
          return shadowError;
        }
      }

      // The GitHub row stores no key; persisting it records the rotation timestamps.
      if (!persistRotated(logContext, gh, SCM_GITHUB, id)) {
        return ERR_DB_SAVE;
      }
      logger.info(
          logContext,
          "Rotated GitHub user key(s) [ID=" + id + ";GH_INSTALL=" + ghInstall + "] -> success");
      return null;

    } catch (Exception e) {
      logger.error(
          logContext,
          "User/environment resolution failed for GitHub [ID="
              + id
              + ";GH_INSTALL="
              + ghInstall
              + "]",
          e);
      return ERR_USER_RESOLUTION;
    }
  }

  /**
   * Regenerates one GitHub-linked user key and drops the new value, since the row stores none.
   * keyType only labels logs and the error category, e.g. "GitHub shadow". The installation id is
   * passed where the other SCMs pass the user email.
   */
  private String rotateGithubUserKey(
      LogContext logContext,
      String wssUrl,
      String orgToken,
      String userKey,
      String keyType,
      String id,
      String ghInstall,
      RotationCounters counters) {

    logger.info(
        logContext,
        "Rotating GitHub "
            + keyType
            + " user key [ID="
            + id
            + ";ORG="
            + orgToken
            + ";GH_INSTALL="
            + ghInstall
            + "]");
    String newKey;
    try {
      // The existing key is passed both as the credential and as the key to replace, the same
      // argument pattern rotateServiceUserKey uses.
      newKey = userService.regenerateServiceUserKey(logContext, wssUrl, userKey, orgToken, userKey);
    } catch (WsApiException wae) {
      return categorizeApiError(
          logContext, wae, SCM_GITHUB + " " + keyType, id, ghInstall, counters);
    }
    // A null result without an exception counts as nullResponse rather than success.
    if (newKey == null) {
      logger.error(
          logContext,
          "Null response rotating GitHub "
              + keyType
              + " user key [ID="
              + id
              + ";GH_INSTALL="
              + ghInstall
              + "]");
      return ERR_NULL_RESPONSE;
    }

    logger.info(
        logContext,
        "Rotated GitHub " + keyType + " user key [ID=" + id + ";GH_INSTALL=" + ghInstall + "]");
    return null;
  }

  // Rotates one service-user key against CORE and returns the new key. The current key is used
  // both to authenticate and as the key being rotated.
  private String rotateServiceUserKey(
      LogContext logContext, String wssUrl, String orgToken, String currentKey) {
    return userService.regenerateServiceUserKey(logContext, wssUrl, currentKey, orgToken, currentKey);
  }

  // ---------------------------------------------------------------------------
  // Failure stop + tracking
  // ---------------------------------------------------------------------------

  // Tallies a per-row outcome and, on failure, stamps the failure timestamp via {@code stamper}.
  // A dbSaveFailed outcome additionally aborts the batch. Returns {@code true} when the caller
  // must stop processing.
  private boolean recordAndStop(
      LogContext logContext,
      String scm,
      KeyRotatable row,
      String id,
      String errorType,
      RotationCounters counters,
      BiConsumer<String, Date> stamper) {

    // A null errorType counts as one rotated row, so successes pass through here too.
    counters.record(errorType);
    if (errorType != null) {
      stampFailure(logContext, row, scm, id, stamper);
    }
    // Only dbSaveFailed stops the batch, because CORE then holds a key the stored row lacks.
    // Example: rows A, B, C where B fails its save three times give rotated 1, failed 1, aborted
    // true, and C is left for a later run.
    if (ERR_DB_SAVE.equals(errorType)) {
      abortBatch(logContext, scm, id, counters);
      return true;
    }
    return false;
  }

  // Guards a rotation that is missing the environment URL or current key needed to call the CORE API.
  private boolean hasRotationContext(
      LogContext logContext, String scm, String id, String wssUrl, String currentKey) {
    // Example: a blank URL with a key present logs HAS_ENV_URL=false;HAS_CURRENT_KEY=true and
    // returns false.
    if (StringUtils.isBlank(wssUrl) || StringUtils.isBlank(currentKey)) {
      logger.error(
          logContext,
          "Incomplete rotation context for "
              + scm
              + " [ID="
              + id
              + ";HAS_ENV_URL="
              + StringUtils.isNotBlank(wssUrl)
              + ";HAS_CURRENT_KEY="
              + StringUtils.isNotBlank(currentKey)
              + "] - skipping rotation");
      return false;
    }
    return true;
  }

  // Sets lastRotatedAt/clears lastRotatedFailedAt and persists the row. The timestamps are
  // reverted in memory if the save fails.
  private <T extends AbsModel & KeyRotatable> boolean persistRotated(
      LogContext logContext, T row, String scm, String id) {
    // The old values are captured so a failed save restores the in-memory timestamps; any key set
    // before this call is not reverted.
    Date previousRotatedAt = row.getLastRotatedAt();
    Date previousFailedAt = row.getLastRotatedFailedAt();
    // Both timestamps are set before the save so they are written in the same update as the key.
    row.setLastRotatedAt(new Date());
    row.setLastRotatedFailedAt(null);
    if (persist(logContext, row, scm, id)) {
      return true;
    }
    row.setLastRotatedAt(previousRotatedAt);
    row.setLastRotatedFailedAt(previousFailedAt);
    return false;
  }

  /**
   * Writes the failure time through the given per-SCM data-service method and mirrors it on the
   * in-memory row only when that write succeeds. A failing write is logged and swallowed so it
   * cannot end the batch, and the in-memory row keeps its previous value.
   */
  private void stampFailure(
      LogContext logContext, KeyRotatable row, String scm, String id, BiConsumer<String, Date> stamper) {
    Date failedAt = new Date();
    try {
      stamper.accept(id, failedAt);
      row.setLastRotatedFailedAt(failedAt);
    } catch (Exception e) {
      logger.error(
          logContext,
          "Failed to stamp lastRotatedFailedAt for "
              + scm
              + " id="
              + id
              + "; it will be retried in a later batch",
          e);
    }
  }

  // Records the failure outcome for an API exception and returns the corresponding error type.
  private String categorizeApiError(
      LogContext logContext,
      WsApiException wae,
      String scm,
      String id,
      String user,
      RotationCounters counters) {

    // A CORE error code routes to coreErrorResponse and is tallied per code; without a code, the
    // exception counts as a failed API call.
    if (wae.getCoreErrorCode() != null) {
      // The caller's record call counts the same failure again in errorsByType, so a CORE failure
      // appears in both maps.
      counters.coreError(wae.getCoreErrorCode());
      logger.error(
          logContext,
          "Failed to rotate "
              + scm
              + " key [ID="
              + id
              + ";USER="
              + user
              + "] - CORE error [CODE="
              + wae.getCoreErrorCode()
              + "]: "
              + wae.getMessage());
      return ERR_CORE_ERROR;
    }

    logger.error(
        logContext,
        "Failed to rotate "
            + scm
            + " key [ID="
            + id
            + ";USER="
            + user
            + "] - cycle API call failed: "
            + wae.getMessage());
    return ERR_API_CALL;
  }

  /**
   * Marks the counters aborted with a reason that reaches the summary; the caller's break is what
   * actually stops the loop.
   */
  private void abortBatch(LogContext logContext, String scm, String id, RotationCounters counters) {
    String reason =
        "Aborting "
            + scm
            + " key rotation batch: a key was rotated in CORE for id="
            + id
            + " but could not be persisted, so that tenant is at risk. Halting to avoid rotating"
            + " and losing more keys; fix the database problem and repair this tenant before re-running.";
    logger.error(logContext, "CRITICAL: " + reason);
    counters.abort(reason);
  }

  /**
   * Returns -1 when the count fails, which a real zero cannot be confused with in the summary.
   */
  private long countBitbucketSkipped(LogContext logContext, Date ignoreKeysAfter) {
    try {
      return boltDataService.countBitbucketAppInstallationsSkippedPreviouslyFailed(ignoreKeysAfter);
    } catch (Exception e) {
      logger.error(
          logContext, "Failed to count Bitbucket installations parked behind a rotation failure", e);
      return -1;
    }
  }

  /**
   * Same -1 convention as countBitbucketSkipped, for Azure DevOps.
   */
  private long countAzdoSkipped(LogContext logContext, Date ignoreKeysAfter) {
    try {
      return boltDataService.countAzdoIntegrationsSkippedPreviouslyFailed(ignoreKeysAfter);
    } catch (Exception e) {
      logger.error(
          logContext, "Failed to count Azure DevOps integrations parked behind a rotation failure", e);
      return -1;
    }
  }

  /**
   * Same -1 convention as countBitbucketSkipped, for GitHub.
   */
  private long countGithubSkipped(LogContext logContext, Date ignoreKeysAfter) {
    try {
      return boltDataService.countGithubInstallationsSkippedPreviouslyFailed(ignoreKeysAfter);
    } catch (Exception e) {
      logger.error(
          logContext, "Failed to count GitHub installations parked behind a rotation failure", e);
      return -1;
    }
  }

  // ---------------------------------------------------------------------------
  // Persistence
  // ---------------------------------------------------------------------------

  private boolean persist(LogContext logContext, AbsModel model, String scm, String id) {
    // Example: two failing updates followed by a success return true after two warnings; three
    // failures return false after one critical error.
    for (int attempt = 1; attempt <= PERSIST_MAX_ATTEMPTS; attempt++) {
      try {
        boltDataService.update(model);
        return true;
      } catch (Exception e) {
        if (attempt >= PERSIST_MAX_ATTEMPTS) {
          // CORE has the new key(s) but Bolt still holds the stale value.
          logger.error(
              logContext,
              "CRITICAL: rotated key(s) in CORE for "
                  + scm
                  + " id="
                  + id
                  + " but failed to persist after "
                  + attempt
                  + " attempts; the stored key is now stale in CORE and needs manual repair.",
              e);
          return false;
        }
        logger.warn(
            logContext,
            "Persist attempt "
                + attempt
                + " failed for "
                + scm
                + " id="
                + id
                + ", retrying: "
                + e.getMessage());
      }
    }
    return false;
  }

  /**
   * Returns the cached environment for the id or loads it. A blank id, a missing record, or a
   * blank token or URL throws IllegalStateException. Such failures are never cached, so each later
   * row with that id repeats the lookup.
   */
  private WssEnvProperties resolveEnvProperties(String envPropertiesId, Map<String, WssEnvProperties> cache) {
    if (StringUtils.isBlank(envPropertiesId)) {
      throw new IllegalStateException("Missing wsEnvPropertiesId; cannot resolve environment");
    }
    if (cache.containsKey(envPropertiesId)) {
      return cache.get(envPropertiesId);
    }
    WssEnvProperties env = boltDataService.getById(envPropertiesId, WssEnvProperties.class);
    if (env == null
        || StringUtils.isBlank(env.getWssAccessToken())
        || StringUtils.isBlank(env.getEnvironmentUrl())) {
      throw new IllegalStateException(
          "Incomplete environment for wsEnvPropertiesId=" + envPropertiesId);
    }
    cache.put(envPropertiesId, env);
    return env;
  }

  // ---------------------------------------------------------------------------
  // Internal helpers
  // ---------------------------------------------------------------------------

  private static class RotationCounters {
    /**
     * Count of record calls made with a null error type.
     */
    private int rotated = 0;
    private boolean aborted = false;
    private String abortReason;
    /**
     * Insertion order keeps error types in the order first seen.
     */
    private final Map<String, Integer> errorsByType = new LinkedHashMap<>();
    /**
     * Sorted by code so summaries list CORE codes in a stable order.
     */
    private final Map<String, Integer> coreErrorsByCode = new TreeMap<>();

    private void abort(String reason) {
      aborted = true;
      abortReason = reason;
    }

    /**
     * Example: record(null), record(null), record("apiCallFailed") give rotated 2 and errorsByType
     * {apiCallFailed=1}.
     */
    private void record(String errorType) {
      if (errorType == null) {
        rotated++;
      } else {
        errorsByType.merge(errorType, 1, Integer::sum);
      }
    }

    private void coreError(String code) {
      // A null code is stored under "unknown", since a TreeMap with natural ordering rejects null
      // keys.
      coreErrorsByCode.merge(code == null ? "unknown" : code, 1, Integer::sum);
    }

    /**
     * Failures are derived from errorsByType only, so each non-null record counts once and
     * coreErrorsByCode adds nothing.
     */
    private int totalFailed() {
      return errorsByType.values().stream().mapToInt(Integer::intValue).sum();
    }

    private KeyRotationSummary toSummary(
        long skippedPreviouslyFailed, boolean hasMore, LogContext logContext) {

      // hasMore && !aborted keeps a caller from paging onward after an abort. Both maps are
      // read-only views over the live maps, not copies.
      return new KeyRotationSummary(
          rotated,
          totalFailed(),
          skippedPreviouslyFailed,
          hasMore && !aborted,
          aborted,
          abortReason,
          logContext == null ? null : logContext.getLogContext(),
          Collections.unmodifiableMap(errorsByType),
          Collections.unmodifiableMap(coreErrorsByCode));
    }
  }
}
