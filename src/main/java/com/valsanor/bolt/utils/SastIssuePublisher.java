/*
 * Reconciles SAST scan findings with the issues already in a source-control repository, in two
 * phases: planning, then execution. syncRepoIssues matches each scanned finding to existing issues
 * by identifier, queuing new issues as PendingCreate entries and edits as PendingWrite entries
 * (UPDATE, REMOVE_BRANCH or CLOSE). planStaleIssueWrites then plans edits for existing issues the
 * scan no longer supports, editing branch names in titles and in HTML-comment tags in bodies.
 * executeCreatesAndUpdates runs creates serially and writes either one at a time with pauses or on
 * a thread pool. One SyncContext per sync carries the settings, the assignee list that shrinks
 * when the SCM rejects users, a stop flag for creates, and the result summary.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.scan.results.issues.ScmIssueSyncSummary;
import com.valsanor.bolt.model.scan.results.issues.sast.SastIssue;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Subclasses supply how an updated title is chosen, when a closed issue is reopened, and what is
 * written back onto a finding once its new issue number is known; the planning and execution logic
 * below is shared.
 */
public abstract class SastIssuePublisher<T extends SastIssue> extends IssuePublisher<T> {

    /**
     * Identifiers in this set are never retained by shouldRetainSastIssue, so an open per-finding
     * issue for such an identifier that is absent from the scan can be closed. The set starts
     * empty in the constructor.
     */
    protected Set<String> suppressedFindings;

    public SastIssuePublisher(IocContainer ioc) {
        super(ioc);
        suppressedFindings = new HashSet<>();
    }

    /**
     * Returns a summary of what was created, updated, closed, skipped or ignored. lorleRixIssues
     * maps each identifier to this scan's finding, and existingScmIssues maps identifiers to the
     * SCM issues already carrying them. All planning finishes before any issue write, so
     * stale-issue checks see the full scan.
     */
    @Override
    protected ScmIssueSyncSummary syncRepoIssues(LogContext logContext, Supplier<String> scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                 Map<String, T> lorleRixIssues, Map<String, List<Issue>> existingScmIssues,
                                                 String commitUrl, boolean isExistingUser, RepositorySettings repoSettings,
                                                 String originRepoLabelName, String branchName) {
        SyncContext ctx = new SyncContext(
            logContext, scmAccessToken, scmRepoIdentifiers, repoSettings
        );

        // Custom labels are ensured before any issue is created or updated, because both the
        // create and UPDATE paths attach them to the issue.
        for (String label : ctx.customLabels) {
            createCustomLabelIfNotExist(logContext, scmAccessToken.get(), scmRepoIdentifiers, label);
        }

        // DIFF ISSUES
        Map<String, T> issuesIgnoredBySettings = new HashMap<>();
        // Issues to create
        List<PendingCreate> creates = new ArrayList<>();
        // Issue writes to be executed
        List<PendingWrite> writes = new ArrayList<>();
        // Each scanned finding ends up in exactly one place: the ignored map, a planned create, a
        // planned write, or the skipped-existing count. A create whose markdown fails is dropped
        // without a summary count.
        for (Map.Entry<String, T> lorleRixIssueEntry : lorleRixIssues.entrySet()) {
            String issueIdentifier = lorleRixIssueEntry.getKey();
            T lorleRixIssue = lorleRixIssueEntry.getValue();

            // Ignored findings are kept so that planStaleIssueWrites can close their existing
            // issues, even though their identifiers are still keys of lorleRixIssues.
            if (!shouldOpenIssue(logContext, lorleRixIssue, ctx.issueSettings)) {
                issuesIgnoredBySettings.put(issueIdentifier, lorleRixIssue);
                ctx.summary.getIgnoredLorleRixIssues().incrementTotal();
            } else {
                // We always want to make sure the title is up-to-date.
                lorleRixIssue.setTitle(getIssueTitle(lorleRixIssue));

                // A null result means no existing issue matches this identifier, so a new one is
                // planned.
                Issue existingScmIssue = getScmIssue(logContext, issueIdentifier, existingScmIssues);
                if (existingScmIssue != null) {
                    planExistingIssueUpdate(
                        ctx, issueIdentifier, lorleRixIssue, existingScmIssue, commitUrl, isExistingUser
                    ).ifPresent(writes::add);
                } else {
                    planCreate(
                        ctx, issueIdentifier, lorleRixIssue, commitUrl, isExistingUser, originRepoLabelName
                    ).ifPresent(creates::add);
                }
            }
        }

        // Planning preserves the REMOVE_BRANCH-before-CLOSE write order for each affected issue.
        writes.addAll(planStaleIssueWrites(ctx, existingScmIssues, lorleRixIssues, issuesIgnoredBySettings, branchName));

        // Stale-issue writes were appended after the update writes, so in the sequential path they
        // run after all updates.
        executeCreatesAndUpdates(ctx, creates, writes);
        return ctx.summary;
    }

    /**
     * Returns an UPDATE write when the content changed or the issue must be reopened, otherwise
     * counts the finding as skipped. The body is always rendered, because it is also the input to
     * both change checks.
     */
    private Optional<PendingWrite> planExistingIssueUpdate(
        SyncContext ctx,
        String issueIdentifier,
        T lorleRixIssue,
        Issue existingScmIssue,
        String commitUrl,
        boolean isExistingUser) {
        String issueTitle = updateIssueTitle(lorleRixIssue, existingScmIssue);
        boolean reopenClosedIssue = shouldReopenIssue(existingScmIssue);
        String issueBody = scmService.createIssueMarkdown(ctx.logContext, lorleRixIssue, commitUrl, isExistingUser);

        // The interaction rule can veto a content update, but it cannot veto a reopen, because the
        // reopen flag is checked separately below.
        boolean shouldUpdateIssue = shouldUpdateIssue(ctx.logContext, existingScmIssue, issueTitle, issueBody)
            && !shouldSkipUpdateOnInteraction(existingScmIssue, issueTitle, issueBody, ctx.sastIssueSettings);

        if (shouldUpdateIssue || reopenClosedIssue) {
            // The reopen comment is only attached when reopening. A plain content update carries
            // no comment.
            String comment = reopenClosedIssue ? getIssueReopenedComment() : null;
            return Optional.of(new PendingWrite(
                WriteKind.UPDATE, issueIdentifier, existingScmIssue,
                issueTitle, issueBody, reopenClosedIssue, comment
            ));
        }
        logger.info(ctx.logContext, "Issue creation skipped - already exists. issueIdentifier: " + issueIdentifier);
        ctx.summary.getSkippedExisting().incrementTotal();
        return Optional.empty();
    }

    /**
     * Markdown failures are caught here, logged and turned into an empty result, so one bad
     * finding does not stop planning of the others.
     */
    private Optional<PendingCreate> planCreate(
        SyncContext ctx,
        String issueIdentifier,
        T lorleRixIssue,
        String commitUrl,
        boolean isExistingUser,
        String originRepoLabelName) {
        String issueBody;
        try {
            issueBody = scmService.createIssueMarkdown(ctx.logContext, lorleRixIssue, commitUrl, isExistingUser);
        } catch (Exception ex) {
            logger.error(ctx.logContext, "Failed to create issue markdown! issueIdentifier: " + issueIdentifier, ex);
            return Optional.empty();
        }

        // Labels stay null unless an origin-repo label name is given, in which case the single
        // label is carried as an immutable one-element list.
        List<Label> labels = null;
        if (StringUtils.isNotBlankOrWhitespace(originRepoLabelName)) {
            Label originRepoLabel = new Label();
            originRepoLabel.setName(originRepoLabelName);
            labels = List.of(originRepoLabel);
        }
        return Optional.of(new PendingCreate(issueIdentifier, lorleRixIssue, issueBody, labels));
    }

    /**
     * Walks every existing issue, including those matched by the scan, and decides per issue
     * whether to strip the current branch, close it, or both. When both apply, the CLOSE is
     * chained as the REMOVE_BRANCH step's next, so both run in that order on the same thread.
     */
    private List<PendingWrite> planStaleIssueWrites(
        SyncContext ctx,
        Map<String, List<Issue>> existingScmIssues,
        Map<String, T> lorleRixIssues,
        Map<String, T> issuesIgnoredBySettings,
        String branchName) {
        List<PendingWrite> writes = new ArrayList<>();

        for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
            String issueIdentifier = issueEntry.getKey();
            for (Issue existingScmIssue : issueEntry.getValue()) {
                boolean removeBranch = shouldRemoveBranchFromIssue(
                    issueIdentifier, existingScmIssue, lorleRixIssues, ctx.sastIssueSettings, branchName
                );
                // The mutation happens before shouldCloseIssue runs, so the retention check reads
                // the branch lists with this branch already removed.
                if (removeBranch) {
                    // Mutates the input; subsequent method calls use the updated values.
                    existingScmIssue.setTitle(removeBranchNameFromTitle(branchName, existingScmIssue));
                    existingScmIssue.setBody(removeBranchNameFromBody(branchName, existingScmIssue.getBody()));
                }

                // Final values after title and body modification.
                String branchRemovedTitle = existingScmIssue.getTitle();
                String branchRemovedBody = existingScmIssue.getBody();

                PendingWrite close = null;
                if (shouldCloseIssue(
                    issueIdentifier, existingScmIssue, lorleRixIssues, issuesIgnoredBySettings, ctx.sastIssueSettings, branchName
                )) {
                    close = planClose(issueIdentifier, existingScmIssue);
                }

                // Example with per-finding settings and an issue type other than repo: an open
                // issue lists main and dev, is absent from the scan, and the branch is dev.
                // Removing dev leaves only main, so retention holds unless the identifier is
                // suppressed. A suppressed identifier therefore yields REMOVE_BRANCH followed by
                // CLOSE.
                if (removeBranch) {
                    writes.add(new PendingWrite(
                        WriteKind.REMOVE_BRANCH, issueIdentifier, existingScmIssue,
                        branchRemovedTitle, branchRemovedBody, false, null, close
                    ));
                } else if (close != null) {
                    writes.add(close);
                }
            }
        }
        return writes;
    }

    /**
     * Finding issues have the bracketed branch text in their title and the branch tags in their
     * body emptied before closing. Other issues are closed with their title and body unchanged.
     */
    private PendingWrite planClose(String issueIdentifier, Issue existingScmIssue) {
        // Branch info is only cleared for SAST finding issues.
        if (IssueUtils.isSastFindingIssue(existingScmIssue.getTitle())) {
            // Mutates the input so the final values always reflect the properties at the moment of the API call.
            existingScmIssue.setTitle(clearBranchInfoFromTitle(existingScmIssue.getTitle()));
            existingScmIssue.setBody(clearBranchInfoFromBody(existingScmIssue.getBody()));
        }
        return new PendingWrite(
            WriteKind.CLOSE, issueIdentifier, existingScmIssue,
            existingScmIssue.getTitle(), existingScmIssue.getBody(), false, getIssueClosedComment()
        );
    }

    /**
     * The parallel branch is taken only when concurrency exceeds one and there are both creates
     * and writes. Creates then get one dedicated thread and writes get the rest; for example,
     * concurrency 4 gives 1 create thread and at most 3 write threads. Otherwise all creates
     * finish before any write starts.
     */
    private void executeCreatesAndUpdates(SyncContext ctx,
                                          List<PendingCreate> creates,
                                          List<PendingWrite> writes) {
        if (issueUpdateConcurrency > 1 && !creates.isEmpty() && !writes.isEmpty()) {
            // Creates are capped at one worker by running them serially on their own executor; any remaining budget is for writes.
            ExecutorService createExecutor = Executors.newSingleThreadExecutor();
            try {
                Future<?> createsDone = createExecutor.submit(() -> executeCreates(ctx, creates));
                // Writes run, and are awaited, on the calling thread's pool while creates proceed
                // in parallel on the single-thread executor.
                executeUpdates(ctx, writes, issueUpdateConcurrency - 1);

                // The wait happens only after every write has been recorded, and shutdown in the
                // finally block follows it.
                awaitCreates(ctx, createsDone);
            }
            finally {
                createExecutor.shutdown();
            }
        } else {
            executeCreates(ctx, creates);
            executeUpdates(ctx, writes, issueUpdateConcurrency);
        }
    }

    /**
     * Blocks until the create task finishes, even across interrupts. Thread.interrupted clears the
     * flag so get() can block again instead of throwing immediately. Each interrupt instead sets
     * stopCreates, which makes executeCreates stop before its next create. The interrupt status is
     * restored once waiting ends.
     */
    private void awaitCreates(SyncContext ctx, Future<?> createsDone) {
        // keep waiting for creates to finish even if there's an interrupt request,
        // but also stop firing off new create calls
        boolean interrupted = Thread.interrupted();
        boolean done = false;
        do {
            if (interrupted) {
                // stop firing off new create calls
                ctx.stopCreates = true;
            }

            try {
                createsDone.get();
                done = true;
            }
            catch (InterruptedException ignored) {
                interrupted = true;
            }
            catch (ExecutionException ex) {
                // Each create already catches Exception, so this branch only sees failures that
                // escape that catch. Waiting ends because the task is finished either way.
                logger.error(ctx.logContext, "Unexpected error while creating issues", ex.getCause());
                done = true;
            }
        } while (!done);

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * stopCreates is checked before each create, so a create already in flight completes. The
     * pause follows every attempt, including failed ones and the last one.
     */
    private void executeCreates(SyncContext ctx, List<PendingCreate> creates) {
        for (int i = 0; i < creates.size(); ++i) {
            if (ctx.stopCreates) {
                logger.warn(ctx.logContext, "Issue sync interrupted. Creates not attempted: " + (creates.size() - i));
                break;
            }

            PendingCreate create = creates.get(i);
            try {
                executeCreate(ctx, create);
            } catch (Exception ex) {
                logger.error(ctx.logContext, "Failed to create issue. issueIdentifier: " + create.issueIdentifier, ex);
                ctx.summary.getCreated().incrementErrors();
            }
            pauseBetweenApiCalls(issueCreationPause);
        }
    }

    /**
     * The assignee list is a snapshot taken at call time. Assignees the SCM reports as invalid are
     * removed from the context, so later creates and writes leave them out.
     */
    private void executeCreate(SyncContext ctx, PendingCreate create) {
        IssueRequestParams params = createIssueParams(
            ctx.scmRepoIdentifiers, ctx.assigneesSnapshot(), create.lorleRixIssue.getTitle(), create.issueBody,
            ctx.confidential, false, null, create.labels
        );
        // Custom labels are appended in place to the label list built by createIssueParams,
        // alongside any origin-repo label.
        params.getLabels().addAll(ctx.customLabels);

        Pair<Set<String>, Issue> createPair = scmService.createIssue(ctx.logContext, ctx.scmAccessToken.get(), params);
        ctx.excludeInvalidAssignees(createPair.getKey());

        Issue newIssue = createPair.getValue();
        // A null issue is counted as a creation error. Only a created issue has its number written
        // back onto the LorleRix issue.
        if (newIssue == null) {
            logger.error(ctx.logContext, "Failed to create issue. issueIdentifier: " + create.issueIdentifier);
            ctx.summary.getCreated().incrementErrors();
        } else {
            // Only a successfully created issue has its number written back onto the finding.
            updateLorleRixIssue(create.lorleRixIssue, newIssue.getNumber());
            logger.info(ctx.logContext, "Published issue. issueIdentifier: " + create.issueIdentifier);
            ctx.summary.getCreated().incrementTotal();
        }
    }

    /**
     * The sequential check reads issueUpdateConcurrency rather than workers. With concurrency 2 in
     * the split path, workers is 1 and a one-thread pool is still used. Each PendingWrite is one
     * task, so chained steps stay ordered while separate writes may overlap.
     */
    private void executeUpdates(SyncContext ctx, List<PendingWrite> writes, int workers) {
        if (issueUpdateConcurrency <= 1) {
            executeSequentially(ctx, writes);
            return;
        }
        if (writes.isEmpty()) {
            return;
        }

        // The pool never has more threads than there are writes; for example, 3 workers and 2
        // writes give 2 threads.
        int threads = Math.min(workers, writes.size());
        // No pause delay for concurrency version as the used threads are limited and those will be the limiting
        // factor instead of any sleeps between the api calls.
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            List<Future<List<Issue>>> futures = new ArrayList<>(writes.size());
            for (PendingWrite write : writes) {
                futures.add(executor.submit(() -> executeSafely(ctx, write)));
            }

            // Futures are awaited in submission order, and every result is recorded here on the
            // calling thread rather than in the workers.
            int notAttempted = 0;
            for (int i = 0; i < writes.size(); ++i) {
                Optional<List<Issue>> results = awaitResults(ctx, writes.get(i), futures.get(i));
                if (results.isPresent()) {
                    recordResults(ctx, writes.get(i), results.get());
                } else {
                    ++notAttempted;
                }
            }
            // Once an interrupt is seen, awaitResults keeps the interrupt flag set, so every later
            // unfinished future is cancelled and counted here.
            if (notAttempted > 0) {
                logger.warn(ctx.logContext, "Issue sync interrupted. Writes not attempted or not awaited: " + notAttempted);
            }
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Each step is recorded and followed by a pause on its own, including between a REMOVE_BRANCH
     * step and its chained CLOSE.
     */
    private void executeSequentially(SyncContext ctx, List<PendingWrite> writes) {
        for (PendingWrite write : writes) {
            for (PendingWrite step : write.steps()) {
                recordResult(ctx, step, executeStepSafely(ctx, step));
                pauseBetweenApiCalls(issueUpdatePause);
            }
        }
    }

    /**
     * Runs on a worker thread and returns one result per step, with null for a failed step. It
     * leaves the summary untouched so that recording happens on the calling thread.
     */
    private List<Issue> executeSafely(SyncContext ctx, PendingWrite write) {
        List<Issue> results = new ArrayList<>();
        for (PendingWrite step : write.steps()) {
            results.add(executeStepSafely(ctx, step));
        }
        return results;
    }

    /**
     * Failures become null instead of exceptions, so a failed REMOVE_BRANCH step does not stop its
     * chained CLOSE step from running.
     */
    private Issue executeStepSafely(SyncContext ctx, PendingWrite step) {
        try {
            return step.execute(ctx);
        } catch (Exception ex) {
            logWriteError(ctx, step, ex);
            return null;
        }
    }

    /**
     * An empty result means the write was cancelled or not awaited. cancel(false) does not
     * interrupt a task that is already running.
     */
    private Optional<List<Issue>> awaitResults(SyncContext ctx, PendingWrite write, Future<List<Issue>> future) {
        // A task that has not started yet is cancelled so shutdown does not hang or run useless work.
        if (Thread.currentThread().isInterrupted() && !future.isDone()) {
            future.cancel(false);
            return Optional.empty();
        }
        try {
            return Optional.of(future.get());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            future.cancel(false);
            return Optional.empty();
        } catch (ExecutionException ex) {
            logWriteError(ctx, write, ex.getCause());
            // A task failure is spread over all its steps. For example, a failed REMOVE_BRANCH
            // plus CLOSE chain yields [null, null], which records one update error and one close
            // error.
            return Optional.of(Collections.nCopies(write.steps().size(), (Issue) null));
        }
    }

    /**
     * results is aligned by index with steps, as built in executeSafely or nCopies.
     */
    private void recordResults(SyncContext ctx, PendingWrite write, List<Issue> results) {
        List<PendingWrite> steps = write.steps();
        for (int i = 0; i < steps.size(); ++i) {
            recordResult(ctx, steps.get(i), results.get(i));
        }
    }

    private void logWriteError(SyncContext ctx, PendingWrite write, Throwable error) {
        logger.error(ctx.logContext, "Unexpected error while writing issue. issueIdentifier: " + write.issueIdentifier, error);
    }

    // Main thread only: records the result of a step against the summary
    private void recordResult(SyncContext ctx, PendingWrite write, Issue resultIssue) {
        // A null result issue is the failure signal for every kind of write.
        boolean success = resultIssue != null;
        if (write.kind == WriteKind.CLOSE) {
            if (success) {
                logger.info(ctx.logContext, "Closed issue. Title: " + resultIssue.getTitle());
                ctx.summary.getClosed().incrementTotal();
            } else {
                logger.error(ctx.logContext, "Failed to close issue. Title: " + write.existingScmIssue.getTitle());
                ctx.summary.getClosed().incrementErrors();
            }
        } else {
            // For UPDATE and REMOVE_BRANCH the summary is the same.
            if (success) {
                // REMOVE_BRANCH only edits title and body text. It is logged as a title update but
                // counted in the same updated counter as UPDATE.
                String what = write.kind == WriteKind.UPDATE ? "body and/or title" : "title";
                logger.info(ctx.logContext, "Existing issue " + what + " updated. issueIdentifier: " + write.issueIdentifier);
                ctx.summary.getUpdated().incrementTotal();
            } else {
                logger.error(ctx.logContext, "Failed to update issue. issueIdentifier: " + write.issueIdentifier);
                ctx.summary.getUpdated().incrementErrors();
            }
        }
    }

    @Override
    protected String getIssueTitle(T issue) {
        // Planning stores this title on each finding before any create or update reads it.
        return issue.createIssueTitle();
    }

    // When issue updated use this title
    protected abstract String updateIssueTitle(T lorleRixIssue, Issue existingScmIssue);

    // Returns true if before updating the issue it should be reopened
    protected abstract boolean shouldReopenIssue(Issue existingScmIssue);

    // When new issue published make changes to lorlerix issue
    protected abstract void updateLorleRixIssue(T lorleRixIssue, Integer issueNumber);

    // Open issues are closed when they are not in the current scan and not retained, or when they are filtered out by the settings
    private boolean shouldCloseIssue(String issueIdentifier,
                                     Issue existingScmIssue,
                                     Map<String, T> lorleRixIssues,
                                     Map<String, T> issuesIgnoredBySettings,
                                     SastIssueSettings sastIssueSettings,
                                     String branchName) {
        // This is a prefix test, so any state text that starts with "open" counts as open.
        boolean isOpen = existingScmIssue.getState().startsWith("open");
        boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
        boolean retainSastIssue = shouldRetainSastIssue(existingScmIssue, issueIdentifier, branchName, sastIssueSettings);

        // Examples: an open issue that is missing from the scan and not retained closes. An open
        // issue whose finding is ignored by settings closes regardless of retention. A closed
        // issue is never re-closed.
        return isOpen && ((!isCurrentlyProcessed && !retainSastIssue) || issuesIgnoredBySettings.containsKey(issueIdentifier));
    }

    /**
     * With issue type "repo", a repo issue is retained when its recorded branch differs from the
     * current branch. With per-finding issues, a finding issue is retained when neither its base
     * nor its feature branch lists name the current branch and the identifier is not suppressed.
     * All other issues are not retained.
     */
    private boolean shouldRetainSastIssue(Issue existingScmIssue, String issueIdentifier, String branchName, SastIssueSettings issueSettings) {
        if ("repo".equals(issueSettings.getIssueType())) {
            boolean isRepoIssue = IssueUtils.isSastRepoIssue(existingScmIssue.getTitle());
            return isRepoIssue && !IssueUtils.getSastRepoIssueBranchName(existingScmIssue, "").equals(branchName);
        }
        if (issueSettings.isIssuePerFinding()) {
            boolean isFindingIssue = IssueUtils.isSastFindingIssue(existingScmIssue.getTitle());
            if (isFindingIssue) {
                boolean hasFindingIssueBaseBranchName = IssueUtils.getSastFindingIssueBaseBranchNames(
                    existingScmIssue.getTitle(), existingScmIssue.getBody()
                ).contains(branchName);
                boolean hasFindingIssueFeatureBranchName = IssueUtils.getFindingFeatureBranchNamesFromIssueBody(existingScmIssue.getBody()).contains(branchName);
                boolean isSuppressed = suppressedFindings.contains(issueIdentifier);
                return !hasFindingIssueBaseBranchName && !hasFindingIssueFeatureBranchName && !isSuppressed;
            }

        }
        return false;
    }

    // If true the issue won't be updated
    private boolean shouldSkipUpdateOnInteraction(Issue existingScmIssue, String newTitle, String newBody, SastIssueSettings issueSettings) {
        // Only applies when update-on-interaction and per-finding issues are both enabled. The
        // update is skipped when the base and feature branch sets are equal as sets, so order and
        // duplicates are ignored even if other text changed.
        if (issueSettings.isUpdateOnInteraction() && issueSettings.isIssuePerFinding()) {
            Set<String> existingBaseBranches = new HashSet<>(IssueUtils.getSastFindingIssueBaseBranchNames(
                existingScmIssue.getTitle(), existingScmIssue.getBody()
            ));
            Set<String> newBaseBranches = new HashSet<>(IssueUtils.getSastFindingIssueBaseBranchNames(newTitle, newBody));
            Set<String> existingFeatureBranches = new HashSet<>(IssueUtils.getFindingFeatureBranchNamesFromIssueBody(existingScmIssue.getBody()));
            Set<String> newFeatureBranches = new HashSet<>(IssueUtils.getFindingFeatureBranchNamesFromIssueBody(newBody));
            return existingBaseBranches.equals(newBaseBranches) && existingFeatureBranches.equals(newFeatureBranches);
        }
        return false;
    }

    // The branch is removed from an open finding issue that vanished from this branch but is still spotted in other branches.
    private boolean shouldRemoveBranchFromIssue(String issueIdentifier, Issue existingScmIssue, Map<String, T> lorleRixIssues,
                                                SastIssueSettings sastIssueSettings, String branchName) {
        // Removal needs the branch listed plus at least one other entry. For example, base [main]
        // and feature [dev] with branch dev gives 2 entries and returns true, while a lone [dev]
        // returns false and leaves the issue to the close logic. Because this is a list, a branch
        // listed as both base and feature counts twice.
        boolean isOpen = existingScmIssue.getState().startsWith("open");
        boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
        boolean isFindingIssue = IssueUtils.isSastFindingIssue(existingScmIssue.getTitle());

        if (isOpen && !isCurrentlyProcessed && isFindingIssue && sastIssueSettings.isIssuePerFinding()) {
            List<String> findingIssueBaseBranchNames = IssueUtils.getSastFindingIssueBaseBranchNames(existingScmIssue.getTitle(), existingScmIssue.getBody());
            List<String> findingIssueFeatureBranchNames = IssueUtils.getFindingFeatureBranchNamesFromIssueBody(existingScmIssue.getBody());
            List<String> allBranchNames = new ArrayList<>(findingIssueBaseBranchNames);
            allBranchNames.addAll(findingIssueFeatureBranchNames);

            return allBranchNames.contains(branchName) && allBranchNames.size() > 1;
        }
        return false;
    }

    /**
     * Base branches are handled first; the feature-branch count is touched only when the branch is
     * not a base branch. Replacements are plain-text and apply to every occurrence.
     */
    private String removeBranchNameFromTitle(String branchName, Issue existingScmIssue) {
        String title = existingScmIssue.getTitle();
        List<String> baseBranches = IssueUtils.getSastFindingIssueBaseBranchNames(title, existingScmIssue.getBody());
        List<String> featureBranches = IssueUtils.getFindingFeatureBranchNamesFromIssueBody(existingScmIssue.getBody());

        if (baseBranches.contains(branchName)) {
            // Example removing dev: "[main,dev]" becomes "[main,]" here and then "[main]" through
            // the ",]" cleanup below; "[dev,main]" becomes "[,main]" and then "[main]".
            title = title.replace("[" + branchName + ",", "[,")
                    .replace("," + branchName + ",", ",,")
                    .replace("," + branchName + "]", ",]")
                    .replace("," + branchName + " +", ", +")
                    .replace("[" + branchName + " +", "[ +");
            // Clean up leftover formatting: "a,,b" -> "a,b", "[," -> "[", ",]" -> "]", ", +N" -> " +N", "[ +" -> "["
            title = title.replace(",,", ",");
            title = title.replace("[,", "[");
            title = title.replace(",]", "]");
            title = title.replace(", +", " +");
            title = title.replace("[ +", "[");
        }
        else if (featureBranches.contains(branchName)) {
            int currentCount = IssueUtils.getSastFindingIssueFeatureBranchCount(title);
            boolean hasBaseBranches = !baseBranches.isEmpty();

            // Example: "+3 feature branches" becomes "+2 feature branches", and a count of 2
            // becomes the singular "1 feature branch".
            if (currentCount > 1) {
                // Decrement the count: "+N feature branches" or "N feature branches"
                // If base branches exist, count has '+' prefix; otherwise no prefix
                int newCount = currentCount - 1;
                String oldSuffix = (hasBaseBranches ? "+" : "") + currentCount + " feature branches";
                String newSuffix = (hasBaseBranches ? "+" : "") + newCount + (newCount == 1 ? " feature branch" : " feature branches");
                title = title.replace(oldSuffix, newSuffix);
            }
            else if (currentCount == 1) {
                if (hasBaseBranches) {
                    // Remove " +1 feature branch" from title (e.g., [main, release/v1] +1 feature branch)
                    title = title.replace(" +1 feature branch", "");
                } else {
                    // Remove just the count text
                    title = title.replace("1 feature branch", "");
                    // Drop the now empty brackets
                    title = title.replace(" []", "");
                }
            }
        }
        return title;
    }

    /**
     * A null body is returned unchanged. Otherwise the branch is removed from both branch tags and
     * from the visible spotted-in line.
     */
    private String removeBranchNameFromBody(String branchName, String body) {
        if (body == null) {
            return body;
        }

        // Remove from SAST-FINDING-BRANCHES: <!-- <SAST-FINDING-BRANCHES>branch1,branch2</SAST-FINDING-BRANCHES> -->
        body = removeBranchFromTag(branchName, body, "SAST-FINDING-BRANCHES");

        // Remove from SAST-FINDING-FEATURE-BRANCHES
        body = removeBranchFromTag(branchName, body, "SAST-FINDING-FEATURE-BRANCHES");

        // Remove from "This finding was spotted in the following branches: branch1, branch2" text
        body = removeBranchFromSpottedOnBranchLine(branchName, body);

        return body;
    }

    /**
     * Only the first open/close pair of the tag is edited, and the text is left unchanged if
     * either marker is missing. Entries must equal the branch exactly, with no trimming. For
     * example, "main,dev" without dev becomes "main". Removing the last entry leaves an empty tag
     * in place.
     */
    private String removeBranchFromTag(String branchName, String body, String tagName) {
        String openTag = "<!-- <" + tagName + ">";
        String closeTag = "</" + tagName + "> -->";
        int startIdx = body.indexOf(openTag);
        if (startIdx < 0) {
            return body;
        }
        int contentStart = startIdx + openTag.length();
        int endIdx = body.indexOf(closeTag, contentStart);
        if (endIdx < 0) {
            return body;
        }
        String content = body.substring(contentStart, endIdx);
        List<String> branches = new ArrayList<>(Arrays.asList(content.split(",")));
        branches.removeIf(b -> b.equals(branchName));
        return body.substring(0, contentStart) + String.join(",", branches) + body.substring(endIdx);
    }

    /**
     * The line is found only when it follows a newline. Entries are split on commas with optional
     * whitespace and rejoined with ", ". If no entry remains, the whole line is deleted, from its
     * leading newline up to the next newline.
     */
    private String removeBranchFromSpottedOnBranchLine(String branchName, String body) {
        String prefix = "\nThis finding was spotted in the following branches: ";
        int lineStart = body.indexOf(prefix);
        if (lineStart < 0) {
            return body;
        }
        int contentStart = lineStart + prefix.length();
        int lineEnd = body.indexOf("\n", contentStart);
        if (lineEnd < 0) {
            lineEnd = body.length();
        }
        String content = body.substring(contentStart, lineEnd);
        List<String> branches = new ArrayList<>(Arrays.asList(content.split(",\\s*")));
        branches.removeIf(b -> b.equals(branchName));
        if (branches.isEmpty()) {
            return body.substring(0, lineStart) + body.substring(lineEnd);
        }
        return body.substring(0, contentStart) + String.join(", ", branches) + body.substring(lineEnd);
    }

    //Used for auto closing (vanish) and for issues that want to be closed, but not deleted (ignore, filter out, etc)
    private String clearBranchInfoFromTitle(String title) {
        // Every bracket group the pattern matches is replaced with an empty "[]", which keeps the
        // title's shape while dropping the branch list.
        return title.replaceAll("\\[[^]]*]", "[]");
    }

    //Used for auto closing (vanish) and for issues that want to be closed, but not deleted (ignore, filter out, etc)
    private String clearBranchInfoFromBody(String body) {
        if (body == null) {
            return body;
        }
        // Clear SAST-FINDING-BRANCHES content but keep the tag structure
        body = clearBranchInfoFromTag(body, "SAST-FINDING-BRANCHES");

        // Clear SAST-FINDING-FEATURE-BRANCHES content but keep the tag structure
        body = clearBranchInfoFromTag(body, "SAST-FINDING-FEATURE-BRANCHES");

        // Clear SAST-BRANCH-LIST content but keep the tag structure
        body = clearBranchInfoFromTag(body, "SAST-BRANCH-LIST");

        return body;
    }

    /**
     * Keeps both tag markers and drops everything between the first matching pair. The body is
     * unchanged if either marker is missing.
     */
    private String clearBranchInfoFromTag(String body, String tagName) {
        String openTag = "<!-- <" + tagName + ">";
        String closeTag = "</" + tagName + "> -->";
        int startIdx = body.indexOf(openTag);
        if (startIdx < 0) {
            return body;
        }
        int contentStart = startIdx + openTag.length();
        int endIdx = body.indexOf(closeTag, contentStart);
        if (endIdx < 0) {
            return body;
        }
        return body.substring(0, contentStart) + body.substring(endIdx);
    }

    /**
     * UPDATE adds publish details before updating, REMOVE_BRANCH sends a plain title and body
     * update, and CLOSE goes through the close call.
     */
    private enum WriteKind {
        UPDATE,
        REMOVE_BRANCH,
        CLOSE
    }

    /**
     * Holds the pre-rendered body. The title is read from the finding when the create executes; it
     * was set during planning.
     */
    private final class PendingCreate {

        private final String issueIdentifier;
        private final T lorleRixIssue;
        private final String issueBody;
        private final List<Label> labels;

        private PendingCreate(String issueIdentifier, T lorleRixIssue, String issueBody, List<Label> labels) {
            this.issueIdentifier = issueIdentifier;
            this.lorleRixIssue = lorleRixIssue;
            this.issueBody = issueBody;
            this.labels = labels;
        }
    }

    /**
     * Title and body are fixed at planning time, but existingScmIssue is the shared,
     * already-mutated issue object, and its number, labels and state are read when the write
     * executes.
     */
    private final class PendingWrite {

        private final WriteKind kind;
        private final String issueIdentifier;
        private final Issue existingScmIssue;
        private final String title;
        private final String body;
        private final boolean reopen;
        private final String comment;
        /**
         * Only set when a REMOVE_BRANCH step is followed by a CLOSE, so a chain has at most two
         * steps.
         */
        private final PendingWrite next;

        private PendingWrite(
            WriteKind kind,
            String issueIdentifier,
            Issue existingScmIssue,
            String title,
            String body,
            boolean reopen,
            String comment) {
            this(kind, issueIdentifier, existingScmIssue, title, body, reopen, comment, null);
        }

        private PendingWrite(
            WriteKind kind,
            String issueIdentifier,
            Issue existingScmIssue,
            String title,
            String body,
            boolean reopen,
            String comment,
            PendingWrite next) {
            this.kind = kind;
            this.issueIdentifier = issueIdentifier;
            this.existingScmIssue = existingScmIssue;
            this.title = title;
            this.body = body;
            this.reopen = reopen;
            this.comment = comment;
            this.next = next;
        }

        /**
         * Step order is the execution and recording order; the next step always comes second.
         */
        private List<PendingWrite> steps() {
            return next == null ? List.of(this) : List.of(this, next);
        }

        /**
         * Requests reuse the existing issue's labels. CLOSE returns through the close call and
         * never prunes assignees. The other kinds prune any assignees the update reports as
         * invalid.
         */
        private Issue execute(SyncContext ctx) {
            IssueRequestParams params = createIssueParams(
                ctx.scmRepoIdentifiers, ctx.assigneesSnapshot(), title, body, ctx.confidential, reopen, comment, existingScmIssue.getLabels()
            );

            Integer issueNumber = existingScmIssue.getNumber();
            if (kind == WriteKind.CLOSE) {
                // The finding-issue flag is taken from the title this write carries, which for a
                // CLOSE is the title after planClose.
                return scmService.closeIssue(ctx.logContext, ctx.scmAccessToken.get(), issueNumber, params, IssueUtils.isSastFindingIssue(title));
            }

            if (kind == WriteKind.UPDATE) {
                addPublishDetails(ctx, params);
            }

            Pair<Set<String>, Issue> updatePair = scmService.updateIssue(ctx.logContext, ctx.scmAccessToken.get(), issueNumber, params);
            ctx.excludeInvalidAssignees(updatePair.getKey());
            return updatePair.getValue();
        }

        private void addPublishDetails(SyncContext ctx, IssueRequestParams params) {
            // A closed issue whose title does not end with " - autoclosed" counts as closed manually.
            boolean manuallyClosed = !existingScmIssue.getState().startsWith("open") && !existingScmIssue.getTitle().endsWith(" - autoclosed");
            params.setClosedManually(manuallyClosed);
            params.setAzdoDevelopmentProcess(existingScmIssue.getAzdoDevelopmentProcess());
            params.setShouldChangeIssueType(existingScmIssue.isShouldChangeIssueType());

            // Merge the custom labels into the issue labels.
            for (String label : ctx.customLabels) {
                // Custom labels are added only when absent, so a label is never duplicated.
                if (!params.getLabels().contains(label)) {
                    params.getLabels().add(label);
                }
            }

            // Drop the label that should not be kept on publish
            String labelToRemove = getLabelToRemoveOnPublish();
            if (labelToRemove != null) {
                // The match ignores case and surrounding whitespace, so any variant of the label
                // is removed.
                params.getLabels().removeIf(label -> label.trim().equalsIgnoreCase(labelToRemove));
            }
        }
    }

    /**
     * One instance per sync, shared by the calling thread, the create thread and the write
     * workers. validAssignees is a copy-on-write list so workers can prune it while others copy
     * it, and stopCreates is volatile so the create thread sees the flag set by the caller.
     */
    private final class SyncContext {

        private final LogContext logContext;
        private final Supplier<String> scmAccessToken;
        private final ScmRepoIdentifiers scmRepoIdentifiers;
        private final IssueSettings issueSettings;
        private final SastIssueSettings sastIssueSettings;
        private final boolean confidential;
        private final Set<String> customLabels;
        private final List<String> validAssignees;
        /**
         * Create counts are written by whichever thread runs executeCreates; write counts are
         * written by the calling thread.
         */
        private final ScmIssueSyncSummary summary = new ScmIssueSyncSummary();

        private volatile boolean stopCreates;

        private SyncContext(
            LogContext logContext,
            Supplier<String> scmAccessToken,
            ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings) {
            this.logContext = logContext;
            this.scmAccessToken = scmAccessToken;
            this.scmRepoIdentifiers = scmRepoIdentifiers;
            issueSettings = repoSettings.getIssueSettings();
            sastIssueSettings = repoSettings.getIssueSettingsSAST();
            confidential = issueSettings.isOpenConfidentialIssues();
            // Blank labels are dropped, and blacklist matching uses the label lowercased with
            // spaces removed, so "My Label" is checked as "mylabel". The LinkedHashSet removes
            // duplicates while keeping the configured order.
            customLabels = issueSettings.getCustomLabels().stream()
                .filter(label -> StringUtils.isNotBlankOrWhitespace(label) && !blackListedCustomLabels.contains(label.toLowerCase().replace(" ", "")))
                .collect(Collectors.toCollection(LinkedHashSet::new));
            // Copied from the settings so that pruning changes this sync's list only.
            validAssignees = new CopyOnWriteArrayList<>(issueSettings.getAssignees());
        }

        private List<String> assigneesSnapshot() {
            // Each request gets its own copy, so later pruning cannot change a list already handed
            // out.
            return new ArrayList<>(validAssignees);
        }

        private void excludeInvalidAssignees(Set<String> invalidAssignees) {
            // Each reported assignee is removed and warned about. A repeated report removes
            // nothing more but logs the warning again.
            for (String assignee : invalidAssignees) {
                validAssignees.remove(assignee);
                logger.warn(logContext, "There was a problem with issue assignee username '" + assignee +
                    "'. Please ensure this user has proper permissions to the repo " +
                    scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
            }
        }
    }
}
