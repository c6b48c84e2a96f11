/*
 * Builds and drives, once per JVM, a running deployment for the Azure DevOps job tests.
 * deployment() presets run-specific queue names and a negative check-run timeout, then starts
 * AzureDevOpsStandIn on PORT. It then writes the scanning-service environment row, and only after
 * that starts the modules. The seeding helpers then build an integration on both sides and record
 * it in the database and the Key Vault, returning an Integration that the tests pass back into the
 * entry helpers. The entry helpers reach the program over HTTP or through the scheduler. Every
 * helper that needs the running program calls deployment() first, so tests need no setup order of
 * their own.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.standin.azdo.AzureDevOpsStandIn;
import com.valsanor.standin.ws.ScanningServiceStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The azure-devops deployment for the job tests (config/azure-devops, started as AppRunner starts it, see
 * {@link Deployment}) with the Azure DevOps stand-in on 9214, where every Azure DevOps base URL of the folder points.
 * The queues are named for this run (Azurite keeps queues between runs). The scanning-service environment row, which
 * nothing in the program creates, is seeded here.
 * <p>
 * {@link #seed} makes a registered integration as the operation API and the onboarding leave it (an Azure DevOps user
 * with a PAT in an organisation, its projects and repositories and their service hook subscriptions; the
 * scanning-service organisation and service user; the PAT in the Key Vault under the name the program reads; the
 * integration and collection rows), {@link #operation} calls the operation API on 8086 and {@link #projectHook} posts a
 * service hook to /payload as Azure DevOps does.
 */
final class AzdoJobs {

    /**
     * AzureDevOpsStandIn is started on this port in deployment(); the configured Azure DevOps base
     * URLs must name the same port, so changing it here alone leaves the program calling nothing.
     */
    static final int PORT = 9214;
    static final String OPERATION_URL = "http://localhost:8086/bolt4azdo/operation";
    /**
     * Every queue name below ends in this suffix, for example "webhook-azdo-" followed by RUN_ID,
     * so messages left in Azurite by an earlier run never reach this run's consumers.
     */
    static final String QUEUE_SUFFIX = "-azdo-" + Deployment.RUN_ID;
    /**
     * Used for both the generic and the azdo scheduled-job queue settings, so the producer and the
     * consumer of scheduled jobs meet on one queue.
     */
    static final String SCHEDULED_JOB_QUEUE = "scheduled-job" + QUEUE_SUFFIX;
    static final String WEBHOOK_QUEUE = "webhook" + QUEUE_SUFFIX;
    static final String PUBLISH_QUEUE = "b4gpublishresults" + QUEUE_SUFFIX;
    /**
     * Tests that put their own timeout messages on this queue must use this constant, because it
     * is the name handed to the program in deployment().
     */
    static final String CHECKRUN_TIMEOUT_QUEUE = "checkruntimeout" + QUEUE_SUFFIX;

    /**
     * One client shared by all requests; redirects are never followed, so a test sees a 3xx status
     * itself, and a 5-second connect timeout makes a port nobody listens on fail fast.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Counter behind unique(); it is shared by all prefixes and atomic, so concurrent tests still
     * get distinct numbers.
     */
    private static final AtomicInteger NUMBERS = new AtomicInteger();

    /**
     * Null until deployment() completes; devOps and environment are assigned inside the same block
     * before this field, so a non-null deployment means both are set.
     */
    private static Deployment deployment;
    private static AzureDevOpsStandIn devOps;
    private static WssEnvProperties environment;

    /**
     * A seeded integration: the organisation (collection) with its id, the Azure DevOps user and his PAT, the projects
     * by name with their ids, and the scanning-service side (organisation token, service user and key, environment).
     */
    record Integration(String id, String org, String orgId, String userId, String pat, Map<String, String> projects,
                       String orgToken, String serviceUserEmail, String serviceUserKey, String envId) {

        /**
         * Returns null for a project name that was not among the seeded items.
         */
        String projectId(String project) {
            return projects.get(project);
        }
    }

    private AzdoJobs() {
    }

    /** Once per JVM: the deployment with its modules started, and the Azure DevOps stand-in. */
    static synchronized Deployment deployment() throws Exception {
        // Only the first successful call does the work; if anything throws, deployment stays null
        // and the next call runs the whole block again.
        if (deployment == null) {
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("bolt.scheduled.job.queue.name", SCHEDULED_JOB_QUEUE);
            settings.put("bolt.azdo.scheduled.job.queue.name", SCHEDULED_JOB_QUEUE);
            settings.put("bolt4gh.webhook.queue.name", WEBHOOK_QUEUE);
            settings.put("bolt4gh.low.priority.webhook.queue.name", "webhook-low-priority" + QUEUE_SUFFIX);
            settings.put("bolt4gh.installation.webhook.queue.name", "instwebhook" + QUEUE_SUFFIX);
            settings.put("bolt4gh.queue.publish.alerts.name", PUBLISH_QUEUE);
            settings.put("bolt4gh.checkrun.timeout.queue.name", CHECKRUN_TIMEOUT_QUEUE);
            // a check run still in progress when its timeout message is handled has timed out (the program queues
            // that message 15 minutes after it starts a check run, after these tests)
            settings.put("bolt4gh.checkrun.timeout.in.seconds", -1);
            // Presets go in before Deployment.get(), so the deployment they configure is the one
            // that gets these queue names and the timeout.
            Deployment.preset(settings);
            Deployment d = Deployment.get();
            devOps = new AzureDevOpsStandIn();
            // startStandIn gets both the start action on PORT and devOps::stop as the matching
            // stop action.
            Deployment.startStandIn("Azure DevOps", () -> devOps.start(PORT), devOps::stop);
            // The Entra client id and secret are taken from the program's own configuration and
            // given to the Azure DevOps server.
            devOps.setEntraClient(d.config().getString("azdo.entra.client.id"), d.config().getString("azdo.entra.client.secret"));
            // before the modules start: the consumers of the scanning service's queues take the environments at start
            environment = environment(d);
            // Modules start only after the environment row exists, as the comment above requires.
            d.startModules();
            // Assigned last, so a failure in startModules leaves the deployment unpublished.
            deployment = d;
        }
        return deployment;
    }

    /**
     * deployment() is called for its effect of creating devOps; the returned Deployment is not
     * needed here.
     */
    static AzureDevOpsStandIn devOps() throws Exception {
        deployment();
        return devOps;
    }

    static <T> T bean(Class<T> type) throws Exception {
        return deployment().bean(type);
    }

    static ScanningServiceStandIn scanning() throws Exception {
        return deployment().scanning();
    }

    /** A name unique in this run (and to this run). */
    static String unique(String prefix) {
        // For example, unique("timeout") on the first call of the run gives "timeout-" + RUN_ID +
        // "-1"; a following call with any prefix ends in "-2".
        return prefix + "-" + Deployment.RUN_ID + "-" + NUMBERS.incrementAndGet();
    }

    /**
     * The scanning-service environment of this run (row bolt_wssEnvProperties, which has no creating path in the
     * program): the stand-in's URL, a system user's key as its access token, a default organisation.
     */
    static synchronized WssEnvProperties environment() throws Exception {
        // Calling deployment() guarantees the field below was filled by the private overload.
        deployment();
        return environment;
    }

    /**
     * Creates a default organisation and a user in it, then stores a row whose access token is
     * that user's key and whose default organisation is the new one.
     */
    private static WssEnvProperties environment(Deployment d) {
        ScanningServiceStandIn ws = d.scanning();
        String defaultOrg = ws.addOrganization("default-azdo-" + Deployment.RUN_ID);
        String systemKey = ws.addUser("system-azdo-" + Deployment.RUN_ID + "@mail.example", defaultOrg, true);
        WssEnvProperties env = new WssEnvProperties();
        env.setEnvironmentId("azdo-jobs-" + Deployment.RUN_ID);
        env.setEnvironmentUrl(Deployment.WSS_URL);
        env.setWssAccessToken(systemKey);
        env.setDefaultOrgToken(defaultOrg);
        env.setCreatedDate(new Date());
        // The row returned by add is kept and returned, because seedUnboarded reads its id for the
        // integration's foreign key.
        return d.bean(BoltDataService.class).add(env);
    }

    /**
     * The scanning-service side of a new integration: an active organisation (SCA entitled) with its service user,
     * and a shadow organisation and user. Returns {orgToken, serviceUserEmail, serviceUserKey, shadowOrgToken,
     * shadowUserKey}.
     */
    static String[] scanningOrganization(String name) throws Exception {
        // The returned array order is fixed: seedUnboarded reads it as ws[0] to ws[4] and maps
        // each index to one integration column.
        ScanningServiceStandIn ws = scanning();
        String orgToken = ws.addOrganization(name);
        ws.setGeneralSettings(orgToken, Map.of("activeDomain", "true", "ws4DevEnabled", "true"));
        ws.setEntitlements(orgToken, "SCA");
        String email = "service-" + name + "@mail.example";
        String key = ws.addUser(email, orgToken, true);
        String shadowOrg = ws.addOrganization("shadow-" + name);
        String shadowKey = ws.addUser("shadow-" + name + "@mail.example", shadowOrg, true);
        return new String[] {orgToken, email, key, shadowOrg, shadowKey};
    }

    /**
     * Seeds the Azure DevOps side of an organisation: a user with a PAT, the organisation with him as member, and the
     * given projects, each with the given repositories (empty, default branch main). Projects and repositories are
     * given as "project" or "project/repo". Returns {org, orgId, userId, pat}.
     */
    static Map<String, String> devOpsOrganization(String org, String... projectsAndRepos) throws Exception {
        AzureDevOpsStandIn az = devOps();
        // The PAT added below belongs to this user, who also becomes the organisation's member
        // through addOrganization.
        String userId = az.addUser("Admin of " + org, "admin@" + org + ".example");
        String orgId = az.addOrganization(org, userId);
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("org", org);
        ids.put("orgId", orgId);
        ids.put("userId", userId);
        ids.put("pat", az.addPat(userId));
        // For ("shop/api", "shop/web", "docs"), project shop is created once with repositories api
        // and web, and docs is created without a repository; only the first two "/" segments of an
        // item are used.
        for (String item : projectsAndRepos) {
            String[] parts = item.split("/");
            // The containsKey guard keeps a project named by several items from being added twice.
            if (!ids.containsKey("project:" + parts[0])) {
                ids.put("project:" + parts[0], az.addProject(org, parts[0]));
            }
            if (parts.length > 1) {
                az.addRepository(org, parts[0], parts[1], "main");
            }
        }
        // The map mixes the four fixed keys with one "project:<name>" key per project;
        // seedUnboarded picks the projects out by that prefix.
        return ids;
    }

    /**
     * A registered integration as the registration and the onboarding of its projects leave it, with the organisation
     * "prefix-..." and the given projects and repositories ("project" or "project/repo"): see the class comment; each
     * project has the service hook subscriptions the program makes (so a later sync leaves it alone).
     */
    static Integration seed(String prefix, String... projectsAndRepos) throws Exception {
        // The unboarded integration comes first because the subscriptions need its projects and
        // organisation to exist.
        Integration integration = seedUnboarded(prefix, projectsAndRepos);
        for (String project : integration.projects().keySet()) {
            // Four event types per project, so two projects get eight subscriptions.
            for (String eventType : List.of("git.push", "git.pullrequest.created", "git.pullrequest.updated", "workitem.updated")) {
                AzdoHooks.subscription(integration, project, eventType);
            }
        }
        return integration;
    }

    /** As {@link #seed}, but its projects not onboarded yet: no service hook subscriptions. */
    static Integration seedUnboarded(String prefix, String... projectsAndRepos) throws Exception {
        // A unique organisation name keeps repeated seeds in one run, and runs sharing storage,
        // from colliding on either side.
        String org = unique(prefix);
        Map<String, String> ids = devOpsOrganization(org, projectsAndRepos);
        String[] ws = scanningOrganization(org);
        // The PAT is stored under the SHA-1 of the scanning-service organisation token; oauth()
        // stores its refresh token under the same name plus "-oauth".
        deployment().keyVault().putSecret(ChecksumCalculator.calculateSha1(ws[0]), ids.get("pat"));
        WssEnvProperties env = environment();
        BoltDataService data = bean(BoltDataService.class);
        AzdoIntegrationProperties row = new AzdoIntegrationProperties();
        row.setWsOrgToken(ws[0]);
        row.setWsServiceUserEmail(ws[1]);
        row.setWsServiceUserKey(ws[2]);
        row.setWsShadowOrgToken(ws[3]);
        row.setWsShadowServiceUserKey(ws[4]);
        row.setAzdoUserId(ids.get("userId"));
        // Row ids are strings here and are parsed into the Integer foreign keys, so a non-numeric
        // id would throw NumberFormatException.
        row.setWsEnvPropertiesId(Integer.valueOf(env.getId()));
        row.setAuthType("PAT");
        row.setCreatedDate(new Date());
        row.setModifiedDate(new Date());
        // The returned row replaces the local one so its generated id can be used for the
        // collection row and the Integration.
        row = data.add(row);
        AzdoIntegrationCollections collection = new AzdoIntegrationCollections();
        collection.setAzdoIntegrationId(Integer.valueOf(row.getId()));
        collection.setAzdoCollectionId(ids.get("orgId"));
        collection.setAzdoCollectionName(org);
        collection.setCreatedDate(new Date());
        data.add(collection);
        // Strips the key prefix, so "project:shop" becomes the entry shop mapped to its project
        // id, in seeding order.
        Map<String, String> projects = new LinkedHashMap<>();
        ids.forEach((k, v) -> {
            if (k.startsWith("project:")) {
                projects.put(k.substring("project:".length()), v);
            }
        });
        // id is the integration row id, while envId is the environment's own identifier string,
        // not its row id.
        return new Integration(row.getId(), org, ids.get("orgId"), ids.get("userId"), ids.get("pat"), projects, ws[0], ws[1],
                ws[2], env.getEnvironmentId());
    }

    /**
     * Makes the integration an Entra OAuth one, as a finished OAuth connection leaves it: auth type OAUTH and a
     * refresh token of its user (issued by the Entra sign-in) in the Key Vault. Returns the refresh token.
     */
    static String oauth(Integration integration) throws Exception {
        BoltDataService data = bean(BoltDataService.class);
        // The row is read back by id before it is changed, so only the auth type differs; the PAT
        // secret stays in the Key Vault.
        AzdoIntegrationProperties row = data.getById(integration.id(), AzdoIntegrationProperties.class);
        row.setAuthType("OAUTH");
        data.update(row);
        // The refresh token is issued for the integration's Azure DevOps user, the same user that
        // owns the PAT.
        String refreshToken = devOps().issueRefreshToken(integration.userId());
        deployment().keyVault().putSecret(ChecksumCalculator.calculateSha1(integration.orgToken()) + "-oauth", refreshToken);
        return refreshToken;
    }

    // ---------------------------------------------------------------- the program's entries

    /**
     * The scheduler runs one of its jobs (as when its cron time comes): the ScheduleProducerModule's job of that type
     * puts its message on the scheduled-job queue, where ScheduledJobConsumerModule hands it to its handler.
     */
    static void runScheduledJob(JobType type) throws Exception {
        // Delegates to the deployment, which must be running first; deployment() ensures that.
        deployment().runScheduledJob(type);
    }

    /** A call to the operation API on 8086 (path below /bolt4azdo/operation); body may be null. */
    static HttpResponse<String> operation(String method, String path, String body, String... headers) throws Exception {
        deployment();
        // Any HTTP method is allowed; with a null body the request carries no body and no
        // Content-Type, and each call waits at most 60 seconds.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(OPERATION_URL + path)).timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            // Builder.header adds rather than replaces, so a caller passing its own Content-Type
            // sends a second value.
            request.header("Content-Type", "application/json");
        }
        // Extra headers come as name/value pairs, e.g. ("Authorization", "Bearer t", "X-A", "v")
        // adds two headers; an unpaired last element is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The registration parameters the platform sends for the integration's scanning-service organisation. */
    static JsonObject registrationParams(String orgToken, String serviceUserEmail, String serviceUserKey, String envId) {
        // The four properties carry the environment identifier and the organisation's service user
        // credentials, under the names the registration request uses.
        JsonObject o = new JsonObject();
        o.addProperty("uniqueEnvIdentifier", envId);
        o.addProperty("orgToken", orgToken);
        o.addProperty("serviceUserKey", serviceUserKey);
        o.addProperty("serviceUserEmail", serviceUserEmail);
        return o;
    }

    /**
     * Posts a service hook payload to /payload as the subscription the program made for the project sends it: basic
     * auth whose password is the SHA-1 of the project id. Returns the status.
     */
    static int projectHook(JsonObject payload, String projectId) throws Exception {
        // The user part is empty, so the encoded text is ":" followed by the hex SHA-1 of the
        // project id, and hook() sends it as "Basic <base64>".
        return hook(payload, "Basic " + Base64.getEncoder().encodeToString((":" + ChecksumCalculator.calculateSha1(projectId))
                .getBytes(StandardCharsets.UTF_8)));
    }

    static int hook(JsonObject payload, String authorization) throws Exception {
        deployment();
        // Hooks go to the deployment's intake URL rather than the operation API, each waiting at
        // most 30 seconds.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Deployment.INTAKE_URL + "/payload"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()));
        // A null authorization sends no Authorization header at all, for posting unauthenticated
        // hooks.
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        // Only the status code is returned; the response body is read and dropped.
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    static JsonObject json(String text) {
        // Throws if the text is not a JSON object, such as an array or a bare string.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static String string(JsonObject o, String key) {
        // Returns null when the object is null, lacks the key, or holds JSON null, so callers can
        // compare without checks.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The integration rows of a scanning-service organisation. */
    static List<AzdoIntegrationProperties> integrations(String orgToken) throws Exception {
        return bean(BoltDataService.class).getAzdoIntegrationByWsOrg(orgToken);
    }

    static <T> T await(String what, java.util.function.Supplier<T> probe) {
        // Callers wrap checked exceptions in IllegalStateException inside their probes, since
        // Supplier cannot throw them.
        return Deployment.await(what, probe);
    }
}
