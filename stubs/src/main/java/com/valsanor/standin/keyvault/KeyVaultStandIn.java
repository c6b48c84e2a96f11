// Stand-in for Azure Key Vault secrets and its sign-in (replaces the Azure services the program's AzureKeyVaultImpl
// reaches): two HTTPS servers with in-memory state, serving only the calls the program makes.
package com.valsanor.standin.keyvault;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Azure Key Vault secrets and the sign-in that issues its tokens (replaces the Azure
 * services that AzureKeyVaultImpl reaches through azure-security-keyvault-secrets and azure-identity).
 * <p>
 * Two HTTPS servers with in-memory state:
 * <ul>
 * <li>sign-in: POST /adfs/oauth2/token (client-credentials grant) gives a bearer token when client_id
 * and client_secret match the configured ones. The program reaches it through the environment
 * variable AZURE_AUTHORITY_HOST=https://localhost:&lt;port&gt;/adfs (an ADFS authority needs no
 * instance discovery).</li>
 * <li>vault: GET /secrets/{name}[/{version}], PUT /secrets/{name}, DELETE /secrets/{name} (the program
 * starts the delete and polls no further). A request without a token issued by the sign-in gets the 401 challenge
 * that the Key Vault client expects. The vault URL must be https://vault.localhost:&lt;port&gt;
 * (the client checks that the vault host lies under the challenge resource, here localhost).</li>
 * </ul>
 * Secrets can be seeded from a folder: each file is a secret named after the file.
 * <p>
 * Usage: KeyVaultStandIn vaultPort signInPort keystore.p12 keystorePassword clientId clientSecret [secretsDir]
 * (the ports of config/github are 9443 and 9444).
 */
public class KeyVaultStandIn {

    private static final String VAULT_HOST = "vault.localhost";
    private static final Gson GSON = new Gson();

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Set<String> issuedTokens = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final String clientId;
    private final String clientSecret;
    private final SSLContext sslContext;
    private int vaultPort;
    private HttpsServer vault;
    private HttpsServer signIn;

    public KeyVaultStandIn(File keystore, String keystorePassword, String clientId, String clientSecret) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.sslContext = sslContext(keystore, keystorePassword);
    }

    public void start(int vaultPort, int signInPort) throws IOException {
        this.vaultPort = vaultPort;
        signIn = HttpsServer.create(new InetSocketAddress("127.0.0.1", signInPort), 0);
        signIn.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        signIn.createContext("/", this::handleSignIn);
        vault = HttpsServer.create(new InetSocketAddress("127.0.0.1", vaultPort), 0);
        vault.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        vault.createContext("/", this::handleVault);
        signIn.start();
        vault.start();
    }

    public void stop() {
        if (signIn != null) {
            signIn.stop(0);
        }
        if (vault != null) {
            vault.stop(0);
        }
    }

    public void putSecret(String name, String value) {
        secrets.put(name, value);
    }

    /** The value of a secret the vault holds (put by a test or by the program), or null. */
    public String secret(String name) {
        return secrets.get(name);
    }

    public void loadSecrets(File dir) throws IOException {
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                secrets.put(file.getName(), Files.readString(file.toPath()));
            }
        }
    }

    private void handleSignIn(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/oauth2/token")) {
            reply(ex, 404, error("NotFound", path));
            return;
        }
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // grant_type and scope are not read, so any POST whose client_id and client_secret match
        // gets a token, whereas the real token endpoint rejects a request that lacks
        // grant_type=client_credentials.
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            JsonObject body = new JsonObject();
            body.addProperty("error", "invalid_client");
            body.addProperty("error_description", "unknown client or wrong secret");
            reply(ex, 401, body.toString());
            return;
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        JsonObject body = new JsonObject();
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", 3600);
        body.addProperty("ext_expires_in", 3600);
        body.addProperty("access_token", token);
        reply(ex, 200, body.toString());
    }

    private void handleVault(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !issuedTokens.contains(auth.substring(7))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Bearer authorization=\"https://localhost/"
                    + "00000000-0000-0000-0000-000000000000\", resource=\"https://localhost\"");
            reply(ex, 401, error("Unauthorized", "missing or unknown bearer token"));
            return;
        }
        // The api-version query parameter is not read, while Key Vault answers 400 without it. A
        // version segment after the name is ignored as well, so GET /secrets/{name}/{anything}
        // gives the current value, where Key Vault gives that version or 404.
        String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String method = ex.getRequestMethod();
        if (parts.length >= 2 && "secrets".equals(parts[0])) {
            String name = parts[1];
            if ("GET".equals(method) || "DELETE".equals(method)) {
                // DELETE removes the secret at once and answers its plain bundle, whereas Key
                // Vault with soft-delete keeps it as a deleted secret, carrying recoveryId and
                // scheduledPurgeDate, until it is purged.
                String value = "GET".equals(method) ? secrets.get(name) : secrets.remove(name);
                reply(ex, value == null ? 404 : 200, value == null ? error("SecretNotFound", name) : bundle(name, value));
            } else if ("PUT".equals(method)) {
                JsonObject request = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                // Only value is kept: contentType, tags and attributes in the request are dropped,
                // and a PUT overwrites the value instead of adding a new version as Key Vault
                // does.
                String value = request.get("value").getAsString();
                secrets.put(name, value);
                reply(ex, 200, bundle(name, value));
            } else {
                reply(ex, 405, error("MethodNotAllowed", method));
            }
        } else {
            reply(ex, 404, error("NotFound", ex.getRequestURI().getPath()));
        }
    }

    /** A secret as the vault answers it: its value and id (the stand-in keeps one version of each secret). */
    private String bundle(String name, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("value", value);
        // Every id ends in version 1 and the bundle carries no attributes (enabled, created,
        // updated), unlike Key Vault, which gives each version its own 32-character id.
        body.addProperty("id", "https://" + VAULT_HOST + ":" + vaultPort + "/secrets/" + name + "/1");
        return body.toString();
    }

    private static String error(String code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", inner);
        return body.toString();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                values.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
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

    private static SSLContext sslContext(File keystore, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("usage: KeyVaultStandIn vaultPort signInPort keystore.p12 keystorePassword clientId clientSecret [secretsDir]");
            System.exit(2);
        }
        KeyVaultStandIn standIn = new KeyVaultStandIn(new File(args[2]), args[3], args[4], args[5]);
        if (args.length > 6) {
            standIn.loadSecrets(new File(args[6]));
        }
        standIn.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Key Vault stand-in on https://" + VAULT_HOST + ":" + args[0] + ", sign-in on https://localhost:" + args[1] + "/adfs");
    }
}
