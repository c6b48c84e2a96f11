/*
 * Turns a fresh Entra access token into a verdict for one org. check first refuses a new
 * connection the mode forbids, before any remote call. It then reads the signed-in user and the
 * organizations the token reaches, and walks them, counting organizations and summing their
 * projects until a limit is passed. Which limits apply and which organizations are skipped both
 * depend on whether the org already has an integration and on the connect mode.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.OauthOutcome;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks what a fresh Entra access token reaches before its grant is accepted for an org: the
 * Azure DevOps organizations (collections) of the signed-in user and the projects in them.
 *
 * <ul>
 *   <li>An org with no integration yet may connect only when the connect mode allows new
 *   connections; it is then held to the connect limits, counted over every organization the token
 *   reaches.</li>
 *   <li>An org that already has an integration re-authorizes (migrates to Entra). When new
 *   connections are allowed the connect limits apply as above; otherwise the migration limits
 *   apply, counted over the organizations the integration does not hold yet.</li>
 * </ul>
 * A check that cannot be carried out (no user, no organization list, a project count that cannot
 * be read) fails the grant without a refusal; a limit or mode that refuses it gives a scope
 * mismatch with the refusal.
 */
public class AzdoEntraScopeCheck {

    /** Whether the org's scanning-service organization lets new Azure DevOps connections be made. */
    public enum ConnectMode {
        ALLOW,
        BLOCK_NEW,
        UNAVAILABLE;

        /**
         * The capability value: none means new connections are allowed, "allow" or "block_new"
         * (any case, '-' for '_') name a mode, and any other value is taken as UNAVAILABLE.
         */
        public static ConnectMode of(String value) {
            // Blank or absent means allow, so an unset capability never blocks.
            if (StringUtils.isBlankOrWhitespace(value)) {
                return ALLOW;
            }
            // Normalizing makes "block-new" and " Block_New " both BLOCK_NEW; "block new" keeps
            // its space and falls to UNAVAILABLE.
            String name = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            if (ALLOW.name().equals(name)) {
                return ALLOW;
            }
            if (BLOCK_NEW.name().equals(name)) {
                return BLOCK_NEW;
            }
            return UNAVAILABLE;
        }
    }

    /** Why a grant was refused; the code goes back to the platform as the redirect reason. */
    public enum Refusal {
        NEW_CONNECTIONS_NOT_ALLOWED("new_connections_not_allowed"),
        TOO_MANY_ORGANIZATIONS("too_many_organizations"),
        TOO_MANY_PROJECTS("too_many_projects");

        private final String code;

        Refusal(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /** The most organizations and projects a grant may reach. */
    public record Limits(int maxOrgs, int maxProjects) {
    }

    /** The outcome of a check and, for a scope mismatch, the refusal. */
    public record Verdict(OauthOutcome outcome, Refusal refusal) {

        /**
         * Accepted and failed carry no refusal; only refused sets one, always with SCOPE_MISMATCH.
         */
        static Verdict accepted() {
            return new Verdict(OauthOutcome.ACCEPTED, null);
        }

        static Verdict failed() {
            return new Verdict(OauthOutcome.FAILED, null);
        }

        static Verdict refused(Refusal refusal) {
            return new Verdict(OauthOutcome.SCOPE_MISMATCH, refusal);
        }
    }

    private final ScmService scmService;
    private final BoltDataService dataService;
    private final Logger logger;
    /**
     * Applied when the org has an integration and the mode is not ALLOW; connectLimits cover every
     * other case that gets past the first refusal.
     */
    private final Limits migrationLimits;
    private final Limits connectLimits;

    public AzdoEntraScopeCheck(ScmService scmService, BoltDataService dataService, Logger logger,
                               Limits migrationLimits, Limits connectLimits) {
        this.scmService = scmService;
        this.dataService = dataService;
        this.logger = logger;
        this.migrationLimits = migrationLimits;
        this.connectLimits = connectLimits;
    }

    public Verdict check(LogContext logContext, String accessToken, String wsOrgToken, ConnectMode mode) {
        // Null and an empty list both count as no integration.
        List<AzdoIntegrationProperties> integrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
        boolean hasIntegration = integrations != null && !integrations.isEmpty();
        // Decided before the user and organization lookups, so a forbidden new connection costs no
        // remote call.
        if (!hasIntegration && mode != ConnectMode.ALLOW) {
            logger.warn(logContext, "Entra grant refused: new connections are not allowed (connect mode " + mode + ")");
            return Verdict.refused(Refusal.NEW_CONNECTIONS_NOT_ALLOWED);
        }

        User user = scmService.getConnectedUser(logContext, accessToken);
        // A user without an id cannot list organizations, so the check fails rather than refusing.
        if (user == null || StringUtils.isBlankOrWhitespace(user.getId())) {
            logger.error(logContext, "Entra grant check: could not read the signed-in user");
            return Verdict.failed();
        }
        List<Installation> collections = scmService.getAllAppInstallations(logContext, user.getId(), accessToken);
        // Null means the listing failed; an empty list instead counts nothing and is accepted.
        if (collections == null) {
            logger.error(logContext, "Entra grant check: could not list the user's organizations");
            return Verdict.failed();
        }

        // With ALLOW, an existing integration still gets the connect limits and counts every
        // organization; with BLOCK_NEW or UNAVAILABLE it is a migration.
        boolean migration = hasIntegration && mode != ConnectMode.ALLOW;
        Limits limits = migration ? migrationLimits : connectLimits;
        // Only the first integration's held collections are skipped; without migration nothing is
        // skipped.
        Set<String> heldCollectionIds = migration ? heldCollectionIds(integrations.get(0)) : Set.of();

        int orgs = 0;
        int projects = 0;
        for (Installation collection : collections) {
            // Held collections count toward neither limit, and their projects are never requested.
            if (heldCollectionIds.contains(collection.getId())) {
                continue;
            }
            orgs++;
            // The limit is inclusive: with maxOrgs 2, the third counted organization refuses
            // before its projects are requested.
            if (orgs > limits.maxOrgs()) {
                logger.warn(logContext, "Entra grant refused: more than " + limits.maxOrgs() + " organizations");
                return Verdict.refused(Refusal.TOO_MANY_ORGANIZATIONS);
            }
            // Projects are looked up by collection name, one remote call per counted organization,
            // so a refusal stops further calls.
            Integer count = scmService.countInstallationProjects(logContext, accessToken, collection.getName());
            if (count == null) {
                logger.error(logContext, "Entra grant check: could not count the projects of " + collection.getName());
                return Verdict.failed();
            }
            projects += count;
            // The running sum is checked after each organization: with maxProjects 10, counts 4
            // then 7 reach 11 and refuse at the second one.
            if (projects > limits.maxProjects()) {
                logger.warn(logContext, "Entra grant refused: more than " + limits.maxProjects() + " projects");
                return Verdict.refused(Refusal.TOO_MANY_PROJECTS);
            }
        }
        return Verdict.accepted();
    }

    /**
     * A null list from the data service yields an empty set, so a migration then counts every
     * organization.
     */
    private Set<String> heldCollectionIds(AzdoIntegrationProperties integration) {
        Set<String> ids = new HashSet<>();
        List<AzdoIntegrationCollections> held = dataService.getActiveAzdoCollectionsByIntegration(integration.getId());
        if (held != null) {
            for (AzdoIntegrationCollections collection : held) {
                // Compared against Installation.getId(), so both must use the same collection id.
                ids.add(collection.getAzdoCollectionId());
            }
        }
        return ids;
    }
}
