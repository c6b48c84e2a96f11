// Launcher of the stand-ins (the SCMs, scanning service, remediate server) for a manual run of the deployments.
package com.valsanor.standin;

import com.valsanor.standin.azdo.AzureDevOpsStandIn;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn;
import com.valsanor.standin.github.GitHubStandIn;
import com.valsanor.standin.gitlab.GitLabStandIn;
import com.valsanor.standin.remediate.RemediateStandIn;
import com.valsanor.standin.ws.ScanningServiceStandIn;

/**
 * Launcher for a manual run of the deployments (README, scripts/services.sh standins): starts in one JVM the
 * stand-ins that replace GitHub (GitHubStandIn, 9201, with the GitHub App id that config/github names in
 * gh.application.id), the scanning service (ScanningServiceStandIn, 9202), the remediate server (RemediateStandIn,
 * 9203), GitLab (GitLabStandIn, 9211), Bitbucket Server (BitbucketServerStandIn, 9212), Bitbucket Cloud
 * (BitbucketCloudStandIn, 9213, with the app key of config/bitbucket-cloud bb.app.key) and Azure DevOps
 * (AzureDevOpsStandIn, 9214, one organisation seeded by its own main, which prints its PAT). The Key Vault and
 * sign-in stand-in runs as its own program (KeyVaultStandIn), which holds the App's private key.
 * <p>
 * Usage: StandIns [appId [appSlug [bbAppKey]]] (defaults 16810, security-local, security-local-bbc).
 */
public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        long appId = args.length > 0 ? Long.parseLong(args[0]) : 16810L;
        String slug = args.length > 1 ? args[1] : "security-local";
        String bbAppKey = args.length > 2 ? args[2] : "security-local-bbc";

        GitHubStandIn gitHub = new GitHubStandIn();
        gitHub.setApp(appId, slug);
        gitHub.start(9201);
        new ScanningServiceStandIn().start(ScanningServiceStandIn.DEFAULT_PORT);
        new RemediateStandIn().start(9203);
        System.out.println("GitHub stand-in on " + gitHub.baseUrl() + " (app " + appId + "), scanning-service stand-in on"
                + " http://localhost:" + ScanningServiceStandIn.DEFAULT_PORT + "/api, remediate stand-in on http://localhost:9203/webhook");
        GitLabStandIn gitLab = new GitLabStandIn();
        gitLab.start(9211);
        BitbucketServerStandIn bitbucket = new BitbucketServerStandIn();
        bitbucket.start(9212);
        System.out.println("GitLab stand-in on " + gitLab.baseUrl() + ", Bitbucket Server stand-in on " + bitbucket.baseUrl());
        BitbucketCloudStandIn.main(new String[] {"9213", bbAppKey});
        AzureDevOpsStandIn.main(new String[0]);
    }
}
