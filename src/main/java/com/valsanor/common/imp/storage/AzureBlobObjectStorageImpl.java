/*
 * Stores byte objects in an Azure Blob container and reads them back, or acts as a no-op store
 * when no usable configuration is given. The IocContainer constructor builds the client through
 * createClientOrDisable. That method delegates to createClient and turns any RuntimeException into
 * a logged warning and a null client. A null client means disabled: put returns without effect and
 * getByPrefix returns an empty list. getByPrefix lists blobs under a prefix and downloads each one
 * through downloadOrNull, which drops blobs that answer 404.
 */
package com.valsanor.common.imp.storage;

import com.azure.core.util.BinaryData;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.common.policy.RequestRetryOptions;
import com.azure.storage.common.policy.RetryPolicyType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.storage.ObjectStorage;
import com.valsanor.common.utils.StringUtils;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Azure Blob implementation used when snapshot Blob configuration is supplied by environment/config. */
public class AzureBlobObjectStorageImpl implements ObjectStorage {

    /**
     * Caps both the listing page size and the stream length, so one getByPrefix call downloads at
     * most 20 blobs.
     */
    static final int MAX_OBJECTS_PER_PREFIX = 20;
    private static final int HTTP_NOT_FOUND = 404;

    static final String ENDPOINT_KEY = "bolt.checkrun.snapshot.blob.endpoint";
    static final String ENDPOINT_ENV_VAR = "MEND_CHECKRUN_SNAPSHOT_BLOB_ENDPOINT";
    static final String CONTAINER_KEY = "bolt.checkrun.snapshot.blob.container";
    static final String CONTAINER_ENV_VAR = "MEND_CHECKRUN_SNAPSHOT_BLOB_CONTAINER";
    static final String CONNECTION_STRING_KEY = "bolt.checkrun.snapshot.blob.connection.string";
    static final String CONNECTION_STRING_ENV_VAR = "MEND_CHECKRUN_SNAPSHOT_BLOB_CONNECTION_STRING";

    private static final String APPLICATION_ID_KEY = "application.registration.client.id";
    private static final String APPLICATION_PASSWORD_KEY = "application.registration.client.password";
    private static final String TENANT_ID_KEY = "application.registration.tenant.id";

    private static final int MAX_RETRIES = 2;
    private static final Duration RETRY_TRY_TIMEOUT = Duration.ofSeconds(10);
    private static final String DEFAULT_TENANT_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * Both client builders share these options: exponential backoff, at most 2 retries, and a 10
     * second timeout per try.
     */
    private static final RequestRetryOptions RETRY_OPTIONS = new RequestRetryOptions(
            RetryPolicyType.EXPONENTIAL, MAX_RETRIES, RETRY_TRY_TIMEOUT, null, null, null);

    /**
     * Null while storage is disabled; both put and getByPrefix check it before use.
     */
    private final BlobContainerClient client;

    public AzureBlobObjectStorageImpl(IocContainer ioc) {
        this(createClientOrDisable(ioc.get(ConfigurationMgr.class),
                ioc.get(LoggerFactory.class).getLogger(AzureBlobObjectStorageImpl.class)));
    }

    /**
     * Lets code in this package supply a client directly, including null to get a disabled
     * instance.
     */
    AzureBlobObjectStorageImpl(BlobContainerClient client) {
        this.client = client;
    }

    /**
     * Never lets a RuntimeException from client creation escape. It logs only the exception's
     * class name and returns null, so the instance is disabled rather than failing construction.
     */
    static BlobContainerClient createClientOrDisable(ConfigurationMgr config, Logger logger) {
        BlobContainerClient result;
        String s;
        try {
            result = createClient(config);
            // A null result here means configuration was incomplete, which is logged as disabled
            // at info level, not as a warning.
            s = (result == null) ? "disabled" : "enabled";
        } catch (RuntimeException e) {
            logger.warn("Check-run snapshot storage disabled: invalid Blob configuration ("
                    + e.getClass().getSimpleName() + ")");
            return null;
        }
        logger.info("Check-run snapshot storage " + s);
        return result;
    }

    static BlobContainerClient createClient(ConfigurationMgr config) {
        String endpoint = config.getString(ENDPOINT_KEY, null, ENDPOINT_ENV_VAR);
        String container = config.getString(CONTAINER_KEY, null, CONTAINER_ENV_VAR);
        String connectionString = config.getString(CONNECTION_STRING_KEY, null, CONNECTION_STRING_ENV_VAR);

        // The connection string takes precedence: if it and the container are both set, the
        // endpoint is ignored even when present.
        if (StringUtils.isNotBlankOrWhitespace(connectionString)
                && StringUtils.isNotBlankOrWhitespace(container)) {
            return createDevelopmentClient(connectionString.trim(), container.trim());
        }
        // Without a connection string, both endpoint and container are required; for example, an
        // endpoint with a blank container returns null.
        if (StringUtils.isBlankOrWhitespace(endpoint) || StringUtils.isBlankOrWhitespace(container)) {
            return null;
        }
        return new BlobContainerClientBuilder()
                .endpoint(endpoint.trim())
                .containerName(container.trim())
                .retryOptions(RETRY_OPTIONS)
                .credential(new ClientSecretCredentialBuilder()
                        .clientId(config.getString(APPLICATION_ID_KEY))
                        .clientSecret(config.getString(APPLICATION_PASSWORD_KEY))
                        .tenantId(config.getString(TENANT_ID_KEY, DEFAULT_TENANT_ID))
                        .build())
                .buildClient();
    }

    private static BlobContainerClient createDevelopmentClient(String connectionString, String container) {
        BlobContainerClient client = new BlobContainerClientBuilder()
                .connectionString(connectionString)
                .containerName(container)
                .retryOptions(RETRY_OPTIONS)
                .buildClient();
        // Makes a network call during construction. If it throws, createClientOrDisable catches
        // the error and disables storage.
        client.createIfNotExists();
        return client;
    }

    /**
     * Turns only a 404 into null, so a blob removed between listing and download is skipped; every
     * other status is rethrown.
     */
    static byte[] downloadOrNull(Supplier<byte[]> download) {
        try {
            return download.get();
        } catch (BlobStorageException e) {
            if (e.getStatusCode() == HTTP_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    public boolean isEnabled() {
        return client != null;
    }

    /**
     * Uploads through the blob named by key, setting the given content type and encoding headers.
     */
    public void put(String key, byte[] body, String contentType, String contentEncoding) {
        if (client == null) {
            return;
        }
        client.getBlobClient(key).uploadWithResponse(new BlobParallelUploadOptions(BinaryData.fromBytes(body))
                .setHeaders(new BlobHttpHeaders().setContentType(contentType).setContentEncoding(contentEncoding)), null, Context.NONE);
    }

    public java.util.List<byte[]> getByPrefix(String prefix) {
        if (client == null) {
            return java.util.List.of();
        }
        // For example, with 30 matching blobs only the first 20 are fetched, in listing order. Any
        // of those that return 404 are filtered out, so the list can hold fewer than 20 entries.
        return client.listBlobs(new ListBlobsOptions().setPrefix(prefix).setMaxResultsPerPage(MAX_OBJECTS_PER_PREFIX), null)
                .stream()
                .limit(MAX_OBJECTS_PER_PREFIX)
                .map(item -> downloadOrNull(() -> client.getBlobClient(item.getName()).downloadContent().toBytes()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
