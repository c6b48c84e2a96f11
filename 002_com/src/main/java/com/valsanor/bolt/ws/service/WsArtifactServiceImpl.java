/*
 * Serves artifact lookups by forwarding calls to wsConnector and returning its results, with local
 * logic added in a few places. Workflow rules are fetched for the whole organization and then
 * narrowed by filterIntegrationWorkflowRules to the most specific matching scope. Supported
 * extensions come either from the server, merged and deduplicated, or from a rules file read
 * through getFileLines. The dependency-version query rewrites the language name through
 * languageConverter before the call. No mutable state is kept, so the methods can be called in any
 * order.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.SupportedFileExtensions;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of ArtifactService that is using WS to communicate with the server
 */
public class WsArtifactServiceImpl extends WsServiceBase implements ArtifactService {

    /**
     * Scope names are matched exactly and case-sensitively against
     * IntegrationWorkflowRule.getScope() in the switch below; a rule whose scope is none of these
     * three is dropped by the filter.
     */
    private static final String ORGANIZATION_SCOPE_NAME = "Organization";
    private static final String PRODUCT_SCOPE_NAME = "Product";
    private static final String PROJECT_SCOPE_NAME = "Project";

    /**
     * Maps a caller's language name to the one sent to the server. Only the exact key "JAVA" is
     * rewritten, to "MAVEN"; any other value, including lowercase "java", passes through
     * unchanged.
     */
    private static final Map<String, String> languageConverter = new HashMap<String, String>(){{
        put("JAVA", "MAVEN");
    }};

    public WsArtifactServiceImpl(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public List<SourceFile> getLibrarySourceFiles(LogContext logContext, String wssUrl, String userKey, String projectToken, String libraryUuid) {
        List<SourceFile> libSourceFiles = wsConnector.getLibrarySourceFiles(logContext, wssUrl, userKey, projectToken, libraryUuid);
        return libSourceFiles;
    }

    @Override
    public List<Library> getProjectHierarchy(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        List<Library> libHierarchy = wsConnector.getProjectHierarchy(logContext, wssUrl, userKey, projectToken);
        return libHierarchy;
    }

    @Override
    public List<Library> getProjectLibrariesInfo(LogContext logContext, String wssUrl, String userKey, String projectToken, Collection<String> libraryUuids) {
        List<Library> libs = wsConnector.getProjectLibrariesInfo(logContext, wssUrl, userKey, projectToken, libraryUuids);
        return libs;
    }

    @Override
    public List<Library> getProjectLibraryLocations(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        List<Library> libLocations = wsConnector.getProjectLibraryLocations(logContext, wssUrl, userKey, projectToken);
        return libLocations;
    }

    @Override
    public List<IntegrationWorkflowRule> getScopedIntegrationWorkflowRules(LogContext logContext, String url, String userKey, String orgToken, String productToken, String projectToken) {
        // All of the organization's rules are fetched in one call and narrowed locally below, so
        // productToken and projectToken are never sent to the server here.
        List<IntegrationWorkflowRule> rules = wsConnector.getIntegrationWorkflowRules(logContext, url, orgToken, userKey);
        List<IntegrationWorkflowRule> filteredRules = filterIntegrationWorkflowRules(rules, productToken, projectToken);
        return filteredRules;
    }

    @Override
    public List<String> getSupportedFileExtensionsFromApi(LogContext logContext, String url, String userKey) {
        // Source-file and package extensions are merged into one HashSet, so an extension listed
        // in both appears once. The returned list has no defined order. A null response or null
        // sub-list adds nothing, so the worst case is an empty list.
        SupportedFileExtensions supportedFileExtensions = wsConnector.getSupportedFileExtensions(logContext, url, userKey);
        Set<String> extensions = new HashSet<>();
        if(supportedFileExtensions != null) {
            if(supportedFileExtensions.getSourceFileExtensions() != null) {
                supportedFileExtensions.getSourceFileExtensions().iterator().forEachRemaining(supportedFileExtension -> {
                    extensions.add(supportedFileExtension.getExtension());
                });
            }
            if(supportedFileExtensions.getPackageExtensions() != null) {
                supportedFileExtensions.getPackageExtensions().iterator().forEachRemaining(supportedFileExtension -> {
                    extensions.add(supportedFileExtension.getExtension());
                });
            }
        }
        return new ArrayList<>(extensions);
    }

    @Override
    public List<String> getSupportedFileExtensionsFromFile(LogContext logContext) {
        Set<String> extensions = new HashSet<>();
        // The path is built under the configuration home, e.g. a home of cfg gives
        // cfg/rules/supportedExtensions.txt when the separator is "/". A missing file yields an
        // empty list rather than an error, and duplicate lines collapse through the set.
        File extensionFile = new File(config.getConfigHomePath() + File.separator + "rules" + File.separator + "supportedExtensions.txt");
        if(extensionFile.exists()){
            List<String> extensionsFromFile = getFileLines(extensionFile);
            extensions.addAll(extensionsFromFile);
        }
        return new ArrayList<>(extensions);
    }

    @Override
    public List<Library> getDirectDependencyVersion(LogContext logContext, String url, String accessKey, String orgToken, String language, String directDependency, String directVersion, String transitiveDependency, String transitiveVersion, String transitiveMinFixVersion) {
        // lang starts as the input and is replaced only when the converter has an entry, so a null
        // or unknown language is forwarded as is.
        String lang = language;
        if(languageConverter.containsKey(language)) {
            lang = languageConverter.get(language);
        }
        List<Library> libraries = wsConnector.getDirectDependencyVersion(logContext, url, accessKey, orgToken, lang, directDependency, directVersion, transitiveDependency, transitiveVersion, transitiveMinFixVersion);
        return libraries;
    }


    /**
     * Reads the file with the platform default charset and keeps each line that
     * StringUtils.isNotBlank accepts, untrimmed and in file order. On an IOException the stack
     * trace is printed and the lines collected before the failure are returned, so callers never
     * get an exception from this method.
     */
    private List<String> getFileLines(File file) {
        List<String> fileLines = new ArrayList<>();

        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufferedReader = new BufferedReader(fileReader);) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if(StringUtils.isNotBlank(line)) {
                    fileLines.add(line);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileLines;
    }

    /**
     * Sorts rules into three buckets and returns only the most specific non-empty one: project
     * rules win over product rules, which win over organization rules. Product and project rules
     * count only when their scope token equals the caller's token, and a null token matches
     * nothing. Example: org rules A and B, a product rule P for this product and a project rule
     * for another project yield [P]; without P they yield [A, B].
     */
    private List<IntegrationWorkflowRule> filterIntegrationWorkflowRules(List<IntegrationWorkflowRule> rules, String productToken, String projectToken) {
        List<IntegrationWorkflowRule> projectRules = new ArrayList<>();
        List<IntegrationWorkflowRule> productRules = new ArrayList<>();
        List<IntegrationWorkflowRule> orgRules = new ArrayList<>();
        for (IntegrationWorkflowRule rule : rules) {
            switch (rule.getScope()){
                case ORGANIZATION_SCOPE_NAME:
                    orgRules.add(rule);
                    break;
                case PRODUCT_SCOPE_NAME:
                    if(productToken != null && productToken.equals(rule.getScopeToken())){
                        productRules.add(rule);
                    }
                    break;
                case PROJECT_SCOPE_NAME:
                    if(projectToken != null && projectToken.equals(rule.getScopeToken())){
                        projectRules.add(rule);
                    }
                    break;
            }
        }
        // The early returns make the scopes exclusive, so organization rules are never combined
        // with a matching product or project rule.
        if(!projectRules.isEmpty()){
            return projectRules;
        }
        if(!productRules.isEmpty()){
            return productRules;
        }
        return orgRules;
    }
}
