/*
 * Consumes BlastPublishResultsMsg queue messages, reads the owner, repository, branch and GitHub
 * app identifiers from the message's request origin, gets an installation access token through
 * ScmService, and passes the remediated source files to PullRequestManager to create a pull
 * request. The constructor reads configuration. init builds and initializes a queue consumer only
 * when the enabled flag is set. runModule reports the module as running and starts that consumer.
 * stop stops the consumer before reporting the module as stopped. Rejected or crashed messages get
 * their reason written into the message's extra properties under "failReason", and
 * FAILED_UPDATE_MESSAGE is returned.
 */
package com.valsanor.bolt.module.blast.publisher;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.PullRequestManager;
import com.valsanor.bolt.model.blast.queue.BlastPublishResultsMsg;
import com.valsanor.bolt.model.blast.queue.BlastSourceFile;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

public class BlastPublisherModule extends BaseModule implements QueueMessageHandler<BlastPublishResultsMsg> {

  /**
   * Configuration key for the consumed queue's name; when it is unset, "BlastPublish" is used.
   */
  private static final String BLAST_PUBLISH_QUEUE_NAME_KEY = "blast.publish.queue.name";
  private static final String BLAST_PUBLISH_QUEUE_DEFAULT_VALUE = "BlastPublish";
  /**
   * Feature flag key that defaults to false, so no consumer and no PullRequestManager exist unless
   * the configuration sets it to true.
   */
  public static final String BLAST_ENABLED_KEY = "sarif.handler.enabled";
  public static final boolean BLAST_ENABLED_DEFAULT_VALUE = false;
  /**
   * Configuration key whose value is passed as the secret name when requesting the installation
   * access token.
   */
  private static final String GH_PRIVATE_KEY = "github.private.key";

  private QueueConsumer queueConsumer;
  private Logger logger;
  private String queueName;
  private QueueFactory queueFactory;
  private ScmService scmService;
  private ConfigurationMgr config;
  private PullRequestManager pullRequestManager;
  protected boolean blastEnabled;

  /**
   * pullRequestManager is built only when the flag is on. handleMessage depends on it, and it can
   * only be called through the consumer, which init also creates only when the flag is on.
   */
  public BlastPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
    super(moduleHandler);
    this.queueFactory = ioc.get(QueueFactory.class);
    final LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(BlastPublisherModule.class);
    this.scmService = ioc.get(ScmService.class);
    this.config = ioc.get(ConfigurationMgr.class);
    this.queueName = this.config.getString(BLAST_PUBLISH_QUEUE_NAME_KEY, BLAST_PUBLISH_QUEUE_DEFAULT_VALUE);
    this.blastEnabled = config.getBoolean(BLAST_ENABLED_KEY, BLAST_ENABLED_DEFAULT_VALUE);
    if (this.blastEnabled) {
      this.pullRequestManager = new PullRequestManager(ioc);
    }
  }

  @Override
  public void init() {
    if (this.blastEnabled) {
      // This module is registered as the message handler. A null consumer is tolerated, and the
      // module then runs without consuming anything.
      this.queueConsumer = this.queueFactory.getQueueConsumer(this, this.queueName);
      if (this.queueConsumer != null) {
        this.queueConsumer.init();
      }
    }
  }

  @Override
  protected void runModule() {
    if (this.moduleHandler != null) {
      this.moduleHandler.moduleRunning(this);
    }
    if (this.queueConsumer != null) {
      this.queueConsumer.start();
    }
  }

  @Override
  public void stop() {
    if (this.queueConsumer != null) {
      this.queueConsumer.stop();
    }
    if (this.moduleHandler != null) {
      this.moduleHandler.moduleStopped(this);
    }
  }

  @Override
  public HandleMessageResults handleMessage(BlastPublishResultsMsg msg) {
    // Created before the try block so the catch block can still log with whatever owner and
    // repository were already set.
    ScmLogContext logContext = new ScmLogContext();
    try {
      // Carries over the log context sent by the producer of the message, when there is one.
      if (StringUtils.isNotBlank(msg.getLogContext())) {
        logContext.setLogContext(msg.getLogContext());
      }
      // Keys missing from the identifiers map come back as null. Only owner, repository and branch
      // are validated below; the app ID, installation ID and SARIF path are passed on unchecked.
      Map<String, String> requestIdentifiers = msg.getRequestOrigin().getIdentifiers();
      String owner = requestIdentifiers.getOrDefault("scmOwner", null);
      String repoName = requestIdentifiers.getOrDefault("scmRepository", null);
      String branchName = requestIdentifiers.getOrDefault("scmBranch", null);
      String ghAppId = requestIdentifiers.getOrDefault("ghApplicationId", null);
      String ghInstallationId = requestIdentifiers.getOrDefault("ghInstallationId", null);
      String sarifFilePath = requestIdentifiers.getOrDefault("sarifFilePath", null);
      String secretName = config.getString(GH_PRIVATE_KEY);
      String cweId = msg.getCweId();
      String sink = msg.getSink();
      boolean shouldCreateNewPullRequest = msg.shouldCreateNewPullRequest();
      String remediationMessage = msg.getRemediationMessage();
      List<BlastSourceFile> sourceFiles = msg.getRemediatedSourceFiles();

      logContext.setOwner(owner);
      logContext.setRepo(repoName);
      logContext.setInstallationId(ghInstallationId);

      this.logger.info(logContext, "Start handling Blast Publish Results msg");

      // Owner, repository, branch and CWE id are all required; any blank one rejects the message
      // before a token is requested.
      if (StringUtils.isBlanks(owner, repoName, branchName, cweId)) {
        String failReason = "Failed to handle blast publish results - some fields are missing...";
        this.logger.error(logContext, failReason);
        updateMessageFailReason(msg, failReason);
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }

      // A null or empty file list is rejected, because there would be nothing to publish.
      if (sourceFiles == null || sourceFiles.isEmpty()) {
        String failReason = "Failed to handle blast publish results - remediated source files map is empty...";
        this.logger.error(logContext, failReason);
        updateMessageFailReason(msg, failReason);
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }

      final String token = scmService.getInstallationAccessToken(logContext, ghInstallationId, ghAppId, secretName);
      // A token that is null, empty or only whitespace counts as failure to authenticate.
      if (StringUtils.isBlankOrWhitespace(token)) {
        String failReason = "Failed to handle blast publish results - could not create scm sccess token...";
        this.logger.error(logContext, failReason);
        updateMessageFailReason(msg, failReason);
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }
      boolean publishSuccessful = this.pullRequestManager.createBlastPullRequest(logContext, token, new ScmRepoBranchIdentifiers(owner,
          repoName, branchName), sarifFilePath, cweId, remediationMessage, sourceFiles, sink, shouldCreateNewPullRequest);
      // A false result maps to plain FAILED, with no failReason recorded, unlike the validation
      // failures above.
      if (publishSuccessful) {
        return HandleMessageResults.SUCCESS;
      } else {
        return HandleMessageResults.FAILED;
      }
    } catch (Exception ex) {
      this.logger.error(logContext, "Failed to handle handle blast publish results msg due to an unexpected " +
          "exception.", ex);
      // The full stack trace is rendered to text so it can be stored alongside the exception in
      // the message's failReason.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      String sStackTrace = sw.toString();
      pw.close();
      updateMessageFailReason(msg, "Exception: " + ex.toString() + ", StackTrace: " + sStackTrace);
      HandleMessageResults results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
      return results;
    }
  }

  /**
   * Does nothing when the message has no extra-properties map, so the reason is then only logged
   * by the caller.
   */
  private void updateMessageFailReason(BlastPublishResultsMsg msg, String failReason) {
    if (msg.getExtraProperties() != null) {
      msg.getExtraProperties().put("failReason", failReason);
    }
  }
}
