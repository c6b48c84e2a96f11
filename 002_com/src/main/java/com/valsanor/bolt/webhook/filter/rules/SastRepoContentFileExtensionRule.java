/*
 * Decides whether a repository's full file listing warrants a SAST scan, using the same
 * supportedSastExtensions.txt list as the commit rule. applyRule reduces the listing to a set of
 * lowercase extensions and then takes one of two paths. If every extension is early-access (only
 * rs here), the rule passes only when the matching engine is enabled in the repository's SAST
 * settings. Otherwise it passes when any extension is in the supported set. The rule reports
 * stop-on-failure, not stop-on-success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SastRepoContentFileExtensionRule extends BaseRule {

    public static final String RULE_NAME = "SAST Repo File Extension";

    private final Set<String> supportedFileExtensions = new HashSet<>();

    public SastRepoContentFileExtensionRule(int priority, String configurationPath) {
        super(priority, RULE_NAME);

        File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" + File.separator +
                "supportedSastExtensions.txt");

        if (supportedMetaFilesExtensions.exists()) {
            List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
            supportedFileExtensions.addAll(metaFilesExtensions.stream().map(String::toLowerCase).toList());
        }
    }

    @Override
    public boolean isStopOnRuleSuccess() {
        return false;
    }

    @Override
    public boolean isStopOnRuleFailure() {
        return true;
    }

    @Override
    public Class getRuleMetadata() {
        return RepositoryMetadata.class;
    }

    @Override
    public boolean applyRule(Metadata metadata) {
        RepositoryMetadata repoMetadata = (RepositoryMetadata) metadata;
        Set<String> fileExtensions = extractFileExtensions(repoMetadata);

        // A repository with no files, or only files whose names end in a dot, yields an empty set
        // and is rejected.
        if (fileExtensions.isEmpty()) {
            return false;
        }

        // Keys are engine names as they appear in the enabled early-access engine list. Values are
        // the file extension each engine covers.
        Map<String, String> earlyAccessExtensions = Map.of(
                "rust", "rs"
        );

        // Example: extensions {rs} are all early-access, so the result depends on whether rust is
        // enabled. The set {rs, java} skips this branch and goes to the supported-set check.
        if (isOnlyEarlyAccessFiles(fileExtensions, earlyAccessExtensions)) {
            return hasRequiredEarlyAccessEngines(fileExtensions, earlyAccessExtensions, repoMetadata);
        }

        return hasAnySupportedFiles(fileExtensions);
    }

    private Set<String> extractFileExtensions(RepositoryMetadata repoMetadata) {
        return repoMetadata.getFiles().stream()
                .map(FileMetadata::getFilename)
                .map(this::getFileExtension)
                .filter(ext -> !ext.isEmpty())
                .collect(Collectors.toSet());
    }

    private String getFileExtension(String filename) {
        String lowerName = filename.toLowerCase();
        int dotIndex = lowerName.lastIndexOf('.');
        // Takes the text after the last dot, so archive.tar.gz gives gz and .gitignore gives
        // gitignore. A name with no dot or a trailing dot gives an empty string, which
        // extractFileExtensions drops.
        return dotIndex >= 0 ? lowerName.substring(dotIndex + 1) : "";
    }

    private boolean isOnlyEarlyAccessFiles(Set<String> fileExtensions,
                                           Map<String, String> earlyAccessExtensions) {
        Set<String> earlyAccessFileTypes = new HashSet<>(earlyAccessExtensions.values());
        return fileExtensions.stream().allMatch(earlyAccessFileTypes::contains);
    }

    private boolean hasRequiredEarlyAccessEngines(Set<String> fileExtensions,
                                                  Map<String, String> earlyAccessExtensions,
                                                  RepositoryMetadata repoMetadata) {
        List<String> enabledEngines = repoMetadata.getRepoSettings()
                .getSASTSettings()
                .getEarlyAccessEngines();

        // Only engines whose extension actually appears in the repository are considered, and a
        // single enabled one is enough to pass.
        return earlyAccessExtensions.entrySet().stream()
                .filter(entry -> fileExtensions.contains(entry.getValue()))
                .map(Map.Entry::getKey)
                .anyMatch(enabledEngines::contains);
    }

    private boolean hasAnySupportedFiles(Set<String> fileExtensions) {
        return fileExtensions.stream()
                .anyMatch(ext -> supportedFileExtensions.contains(ext.toLowerCase()));
    }

}
