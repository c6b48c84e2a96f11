/*
 * Implements ArtifactService by forwarding most calls to the inherited wsConnector and adding
 * local logic only where needed. Library info lookups are split into batches of at most 100 UUIDs,
 * and the batch results are concatenated. Integration workflow rules are narrowed to the most
 * specific matching scope. Supported extensions are merged and deduplicated, either from the API
 * or from a local rules file, and a language name may be remapped before a dependency lookup. The
 * connector, logger and config come from WsServiceBase, which is built from the IocContainer
 * passed to the constructor.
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

public class WsArtifactServiceImpl extends WsServiceBase implements ArtifactService {

	private static final String ORGANIZATION_SCOPE_NAME = "Organization";
	private static final String PRODUCT_SCOPE_NAME = "Product";
	private static final String PROJECT_SCOPE_NAME = "Project";

	private static final int MAX_LIBRARY_UUIDS_PER_REQUEST = 100;

	/**
	 * Maps a language name to the name sent to the connector. Keys match case-sensitively, and
	 * languages without an entry pass through unchanged, so "JAVA" becomes "MAVEN" but "java"
	 * stays as it is.
	 */
	private static final Map<String, String> languageConverter = new HashMap<String, String>() {{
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
		// A null or small collection goes to the connector in a single call; only a collection
		// larger than the batch size is split.
		if (libraryUuids != null && libraryUuids.size() > MAX_LIBRARY_UUIDS_PER_REQUEST) {
			List<String> uuids = new ArrayList<>(libraryUuids);
			// Ceiling division, used only in the log message: 250 UUIDs gives (250 + 99) / 100 = 3
			// batches, covering indexes 0-99, 100-199 and 200-249.
			int batchCount = (uuids.size() + MAX_LIBRARY_UUIDS_PER_REQUEST - 1) / MAX_LIBRARY_UUIDS_PER_REQUEST;
			List<Library> libs = new ArrayList<>();

			for (int from = 0; from < uuids.size(); from += MAX_LIBRARY_UUIDS_PER_REQUEST) {
				int to = Math.min(from + MAX_LIBRARY_UUIDS_PER_REQUEST, uuids.size());
				logger.debug(logContext, "Fetching libraries info batch " + (from / MAX_LIBRARY_UUIDS_PER_REQUEST + 1) + " of " + batchCount + ", size " + (to - from));

				// subList is a view of uuids rather than a copy. Each batch's results are appended
				// after those of the previous batch.
				List<Library> batch = wsConnector.getProjectLibrariesInfo(logContext, wssUrl, userKey, projectToken, uuids.subList(from, to));
				libs.addAll(batch);
			}
			return libs;
		}
		return wsConnector.getProjectLibrariesInfo(logContext, wssUrl, userKey, projectToken, libraryUuids);
	}

	@Override
	public List<Library> getProjectLibraryLocations(LogContext logContext, String wssUrl, String userKey, String projectToken) {
		List<Library> libLocations = wsConnector.getProjectLibraryLocations(logContext, wssUrl, userKey, projectToken);
		return libLocations;
	}

	@Override
	public List<IntegrationWorkflowRule> getScopedIntegrationWorkflowRules(LogContext logContext, String url, String userKey, String orgToken, String productToken, String projectToken) {
		List<IntegrationWorkflowRule> rules = wsConnector.getIntegrationWorkflowRules(logContext, url, orgToken, userKey);
		List<IntegrationWorkflowRule> filteredRules = filterIntegrationWorkflowRules(rules, productToken, projectToken);
		return filteredRules;
	}

	@Override
	public List<String> getSupportedFileExtensionsFromApi(LogContext logContext, String url, String userKey) {
		SupportedFileExtensions supportedFileExtensions = wsConnector.getSupportedFileExtensions(logContext, url, userKey);
		// The set removes extensions that appear in both the source-file and package lists, so the
		// order of the returned list is unspecified. A null response or a missing list gives fewer
		// entries, or none, rather than an error.
		Set<String> extensions = new HashSet<>();
		if (supportedFileExtensions != null) {
			if (supportedFileExtensions.getSourceFileExtensions() != null) {
				supportedFileExtensions.getSourceFileExtensions().iterator().forEachRemaining(supportedFileExtension -> extensions.add(supportedFileExtension.getExtension()));
			}
			if (supportedFileExtensions.getPackageExtensions() != null) {
				supportedFileExtensions.getPackageExtensions().iterator().forEachRemaining(supportedFileExtension -> extensions.add(supportedFileExtension.getExtension()));
			}
		}
		return new ArrayList<>(extensions);
	}

	@Override
	public List<String> getSupportedFileExtensionsFromFile(LogContext logContext) {
		Set<String> extensions = new HashSet<>();
		// The path is the configured home path plus rules/supportedExtensions.txt. When that file
		// does not exist, the result is an empty list.
		File extensionFile = new File(config.getConfigHomePath() + File.separator + "rules" + File.separator + "supportedExtensions.txt");
		if (extensionFile.exists()) {
			List<String> extensionsFromFile = getFileLines(extensionFile);
			extensions.addAll(extensionsFromFile);
		}
		return new ArrayList<>(extensions);
	}

	@Override
	public List<Library> getDirectDependencyVersion(LogContext logContext, String url, String accessKey, String orgToken, String language, String directDependency, String directVersion, String transitiveDependency, String transitiveVersion, String transitiveMinFixVersion) {
		String lang = language;
		if (languageConverter.containsKey(language)) {
			lang = languageConverter.get(language);
		}
		List<Library> libraries = wsConnector.getDirectDependencyVersion(logContext, url, accessKey, orgToken, lang, directDependency, directVersion, transitiveDependency, transitiveVersion, transitiveMinFixVersion);
		return libraries;
	}

	/**
	 * Reads the file line by line and keeps every line that is not blank, without trimming it. On
	 * an IOException the stack trace is printed and the lines read so far are returned.
	 */
	private List<String> getFileLines(File file) {
		List<String> fileLines = new ArrayList<>();
		try (FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (StringUtils.isNotBlank(line)) {
					fileLines.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileLines;
	}

	/**
	 * Sorts rules into organization, product and project buckets, then returns the most specific
	 * bucket that is not empty. Product and project rules are kept only when their scope token
	 * equals the given token, and rules with any other scope are dropped. For example, with one
	 * organization rule and one product rule matching productToken, only the product rule is
	 * returned. If a rule also matches projectToken, only the project rules are returned.
	 */
	private List<IntegrationWorkflowRule> filterIntegrationWorkflowRules(List<IntegrationWorkflowRule> rules, String productToken, String projectToken) {
		List<IntegrationWorkflowRule> projectRules = new ArrayList<IntegrationWorkflowRule>();
		List<IntegrationWorkflowRule> productRules = new ArrayList<IntegrationWorkflowRule>();
		List<IntegrationWorkflowRule> orgRules = new ArrayList<IntegrationWorkflowRule>();
		for (IntegrationWorkflowRule rule : rules) {
			switch (rule.getScope()) {
				case ORGANIZATION_SCOPE_NAME:
					orgRules.add(rule);
					break;
				case PRODUCT_SCOPE_NAME:
					if (productToken != null && productToken.equals(rule.getScopeToken())) {
						productRules.add(rule);
					}
					break;
				case PROJECT_SCOPE_NAME:
					if (projectToken != null && projectToken.equals(rule.getScopeToken())) {
						projectRules.add(rule);
					}
					break;
				default:
					break;
			}
		}
		if (!projectRules.isEmpty()) {
			return projectRules;
		} else if (!productRules.isEmpty()) {
			return productRules;
		} else {
			return orgRules;
		}
	}
}
