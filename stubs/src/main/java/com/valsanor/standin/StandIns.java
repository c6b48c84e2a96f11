// Launcher of the stand-ins (GitHub, scanning service, remediate server) for a manual run of the GitHub.com deployment.
package com.valsanor.standin;

import com.valsanor.standin.github.GitHubStandIn;
import com.valsanor.standin.remediate.RemediateStandIn;
import com.valsanor.standin.ws.ScanningServiceStandIn;

/**
 * Launcher for a manual run of the GitHub.com deployment (README, scripts/services.sh standins): starts
 * the stand-ins that replace GitHub (GitHubStandIn, 9201), the scanning service (ScanningServiceStandIn,
 * 9202) and the remediate server (RemediateStandIn, 9203) in one JVM, with the GitHub App id that
 * config/github names (gh.application.id) set on the GitHub stand-in. The Key Vault and sign-in
 * stand-in runs as its own program (KeyVaultStandIn), which holds the App's private key.
 * <p>
 * Usage: StandIns [appId [appSlug]] (defaults 16810, security-local).
 */
public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        long appId = args.length > 0 ? Long.parseLong(args[0]) : 16810L;
        String slug = args.length > 1 ? args[1] : "security-local";

        GitHubStandIn gitHub = new GitHubStandIn();
        gitHub.setApp(appId, slug);
        gitHub.start(9201);
        new ScanningServiceStandIn().start(ScanningServiceStandIn.DEFAULT_PORT);
        new RemediateStandIn().start(9203);
        System.out.println("GitHub stand-in on " + gitHub.baseUrl() + " (app " + appId + "), scanning-service stand-in on"
                + " http://localhost:" + ScanningServiceStandIn.DEFAULT_PORT + "/api, remediate stand-in on http://localhost:9203/webhook");
    }
}
