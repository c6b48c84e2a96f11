package com.valsanor.bolt.start;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The part of the GitHub REST API that the GitHub.com App calls in these tests, with in-memory
 * installations: app calls must carry an RS256 JWT of the App (checked with its public key),
 * installation calls the token this stand-in issued for that installation.
 */
public class GitHubApiStandIn {

    public record Call(String method, String path, String authorization, String body) {
    }

    private final HttpServer server;
    private final String appId;
    private final PublicKey appPublicKey;
    private final Map<String, JsonObject> installations = new ConcurrentHashMap<>();
    private final Map<String, List<String>> installationRepos = new ConcurrentHashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    public GitHubApiStandIn(int port, String appId, PublicKey appPublicKey) throws IOException {
        this.appId = appId;
        this.appPublicKey = appPublicKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void addInstallation(String id, String accountLogin, String accountId, List<String> repos) {
        JsonObject account = new JsonObject();
        account.addProperty("login", accountLogin);
        account.addProperty("id", Long.parseLong(accountId));
        account.addProperty("type", "Organization");
        JsonObject installation = new JsonObject();
        installation.addProperty("id", Long.parseLong(id));
        installation.addProperty("app_id", Long.parseLong(appId));
        installation.add("account", account);
        installation.addProperty("repository_selection", "all");
        installations.put(id, installation);
        installationRepos.put(id, repos);
    }

    public void removeInstallation(String id) {
        installations.remove(id);
        installationRepos.remove(id);
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(new Call(method, path, auth, body));

        if (path.startsWith("/app/")) {
            if (!isAppJwt(auth)) {
                reply(ex, 401, "{\"message\":\"A JSON web token could not be decoded\"}");
                return;
            }
            String[] parts = path.split("/");
            if ("GET".equals(method) && "/app/installations".equals(path)) {
                JsonArray all = new JsonArray();
                installations.values().forEach(all::add);
                reply(ex, 200, all.toString());
            } else if ("POST".equals(method) && parts.length == 5 && "access_tokens".equals(parts[4])) {
                if (!installations.containsKey(parts[3])) {
                    reply(ex, 404, "{\"message\":\"Not Found\"}");
                    return;
                }
                JsonObject token = new JsonObject();
                token.addProperty("token", "ghs_" + parts[3]);
                token.addProperty("expires_at", "2099-01-01T00:00:00Z");
                reply(ex, 201, token.toString());
            } else if ("DELETE".equals(method) && parts.length == 4) {
                reply(ex, installations.remove(parts[3]) != null ? 204 : 404, "");
            } else {
                reply(ex, 404, "{\"message\":\"Not Found\"}");
            }
        } else if ("GET".equals(method) && path.equals("/installation/repositories")) {
            String installationId = auth != null && auth.startsWith("token ghs_") ? auth.substring(10)
                    : auth != null && auth.startsWith("Bearer ghs_") ? auth.substring(11) : null;
            List<String> repos = installationId == null ? null : installationRepos.get(installationId);
            if (repos == null) {
                reply(ex, 401, "{\"message\":\"Bad credentials\"}");
                return;
            }
            JsonObject owner = installations.get(installationId).getAsJsonObject("account");
            JsonArray list = new JsonArray();
            long repoId = 1000;
            for (String repo : repos) {
                JsonObject repository = new JsonObject();
                repository.addProperty("id", repoId++);
                repository.addProperty("name", repo);
                repository.addProperty("full_name", owner.get("login").getAsString() + "/" + repo);
                repository.add("owner", owner);
                repository.addProperty("default_branch", "main");
                list.add(repository);
            }
            JsonObject page = new JsonObject();
            page.addProperty("total_count", repos.size());
            page.add("repositories", list);
            reply(ex, 200, page.toString());
        } else if ("GET".equals(method) && path.equals("/rate_limit")) {
            reply(ex, 200, "{\"resources\":{\"core\":{\"limit\":5000,\"remaining\":4999,\"reset\":4102444800,\"used\":1}},"
                    + "\"rate\":{\"limit\":5000,\"remaining\":4999,\"reset\":4102444800,\"used\":1}}");
        } else {
            reply(ex, 404, "{\"message\":\"Not Found\"}");
        }
    }

    /**
     * A JWT of the App: RS256 signature by the App key and iss equal to the App id.
     */
    private boolean isAppJwt(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) {
            return false;
        }
        String[] jwt = auth.substring(7).split("\\.");
        if (jwt.length != 3) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(appPublicKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
                return false;
            }
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.has("iss") && appId.equals(claims.get("iss").getAsString());
        } catch (Exception e) {
            return false;
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
