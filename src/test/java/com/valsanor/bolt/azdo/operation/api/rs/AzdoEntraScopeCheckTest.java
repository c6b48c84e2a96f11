/*
 * Runs AzdoEntraScopeCheck against mocked SCM and data services. With no integration for the org,
 * the check treats the case as a first connection. With an existing integration it treats the case
 * as a migration, and that integration's active collections are the organizations already held.
 * userReaches() stubs which organizations the token can see, and check() returns a Verdict holding
 * an outcome and a refusal.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.ConnectMode;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.Limits;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.Refusal;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.Verdict;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.OauthOutcome;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * An Entra grant is accepted for an org only within the connect mode and the organization and
 * project limits: a first connection needs new connections to be allowed; a re-authorization
 * (migration) is counted on the organizations the integration does not hold yet.
 */
class AzdoEntraScopeCheckTest {

    private static final String TOKEN = "eyJ0.eyJ1.sig";

    private final ScmService scm = mock(ScmService.class);
    private final BoltDataService data = mock(BoltDataService.class);
    /**
     * With these limits, a first connection passes two organizations and refuses three, and a
     * migration passes one new organization and refuses two.
     */
    private final AzdoEntraScopeCheck check =
            new AzdoEntraScopeCheck(scm, data, mock(Logger.class), new Limits(1, 10), new Limits(2, 10));

    private void userReaches(String... collections) {
        User user = new User();
        user.setId("user-1");
        when(scm.getConnectedUser(any(), eq(TOKEN))).thenReturn(user);
        // Builds one installation per given id, named id plus "-name". Calling userReaches again
        // replaces these stubs, since Mockito uses the latest stubbing.
        List<Installation> installations = java.util.Arrays.stream(collections).map(c -> new Installation(c, c + "-name")).toList();
        when(scm.getAllAppInstallations(any(), eq("user-1"), eq(TOKEN))).thenReturn(installations);
        // Every organization reports 4 projects, whatever its id.
        when(scm.countInstallationProjects(any(), eq(TOKEN), anyString())).thenReturn(4);
    }

    @Test
    void firstConnectionNeedsNewConnectionsAllowedAndStaysWithinTheConnectLimits() {
        when(data.getAzdoIntegrationByWsOrg("org")).thenReturn(List.of());
        userReaches("c1", "c2");
        // Verdict compares by value, so the expected outcome and refusal can be built directly.
        assertEquals(new Verdict(OauthOutcome.SCOPE_MISMATCH, Refusal.NEW_CONNECTIONS_NOT_ALLOWED),
                check.check(new LogContext(), TOKEN, "org", ConnectMode.BLOCK_NEW));
        // The same grant passes under ALLOW, so BLOCK_NEW alone caused the refusal above.
        assertEquals(OauthOutcome.ACCEPTED, check.check(new LogContext(), TOKEN, "org", ConnectMode.ALLOW).outcome());

        userReaches("c1", "c2", "c3");
        assertEquals(Refusal.TOO_MANY_ORGANIZATIONS, check.check(new LogContext(), TOKEN, "org", ConnectMode.ALLOW).refusal());
    }

    @Test
    void migrationCountsOnlyOrganizationsNotHeldYet() {
        AzdoIntegrationProperties integration = new AzdoIntegrationProperties();
        integration.setId("7");
        when(data.getAzdoIntegrationByWsOrg("org")).thenReturn(List.of(integration));
        AzdoIntegrationCollections held = new AzdoIntegrationCollections();
        held.setAzdoCollectionId("c1");
        // The integration id "7" links the org's integration to its held collections, of which
        // only c1 is held.
        when(data.getActiveAzdoCollectionsByIntegration("7")).thenReturn(List.of(held));

        userReaches("c1", "c2");
        // c1 is held, so only c2 counts as new: one organization, within the limit, and accepted
        // even under BLOCK_NEW.
        Verdict verdict = check.check(new LogContext(), TOKEN, "org", ConnectMode.BLOCK_NEW);
        assertEquals(OauthOutcome.ACCEPTED, verdict.outcome());
        assertNull(verdict.refusal());

        userReaches("c1", "c2", "c3");
        // Now c2 and c3 both count as new: two organizations, one more than a migration may add.
        assertEquals(Refusal.TOO_MANY_ORGANIZATIONS, check.check(new LogContext(), TOKEN, "org", ConnectMode.BLOCK_NEW).refusal());
    }

    @Test
    void unknownConnectModeFailsClosed() {
        // A missing mode means ALLOW, a known name maps to its constant, and any other text maps
        // to UNAVAILABLE rather than to a permissive mode.
        assertEquals(ConnectMode.ALLOW, ConnectMode.of(null));
        assertEquals(ConnectMode.BLOCK_NEW, ConnectMode.of("block-new"));
        assertEquals(ConnectMode.UNAVAILABLE, ConnectMode.of("sometimes"));
    }
}
