/*
 * Webhook filter rule that decides from a repository's full file list whether it holds anything
 * SAST can scan. It first derives the set of lowercased extensions. A repository whose extensions
 * are all early-access types (lua, dart) passes only when the matching engine is enabled in its
 * SAST settings. Any other repository passes on a configured extension or file name. A failure
 * stops further rule evaluation.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SastRepoContentFileExtensionRule extends BaseRule {
    public static final String RULE_NAME = "SAST Repo File Extension";
    private final Set<String> supportedFileExtensions = new HashSet<>();
    private final Set<String> supportedFileNames = new HashSet<>();

    public SastRepoContentFileExtensionRule(int priority, String configurationPath) {
        super(priority,RULE_NAME);
        File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" +
                File.separator + "supportedSastExtensions.txt");
        if (supportedMetaFilesExtensions.exists()) {
            List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
            this.supportedFileExtensions.addAll(metaFilesExtensions.stream().map(String::toLowerCase).toList());
        }
        File supportedSastFiles = new File(configurationPath + File.separator + "rules" +
                File.separator + "supportedSastFiles.txt");
        if (supportedSastFiles.exists()) {
            List<String> sastFiles = getFileLines(supportedSastFiles);
            this.supportedFileNames.addAll(sastFiles.stream().map(String::toLowerCase).toList());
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
        // A repository with no dotted file names fails here before the file-name check runs, so a
        // repo containing only "Dockerfile" is rejected even if that name is configured.
        if (fileExtensions.isEmpty()) {
            return false;
        }
        // Each key is the engine name checked against the enabled early-access engines, mapped to
        // the extensions that engine handles.
        Map<String, Set<String>> earlyAccessExtensions = Map.of(
                "lua", Set.of("lua"),
                "dart", Set.of("dart")
        );
        // Only a repository made up entirely of early-access types takes this path. A mix such as
        // {lua, java} falls through to the normal checks.
        if (isOnlyEarlyAccessFiles(fileExtensions, earlyAccessExtensions)) {
            return hasRequiredEarlyAccessEngines(fileExtensions, earlyAccessExtensions, repoMetadata);
        }
        return hasAnySupportedFiles(fileExtensions) || hasAnySupportedFileNames(repoMetadata);
    }

    private Set<String> extractFileExtensions(RepositoryMetadata repoMetadata) {
        // Duplicates collapse in the set, and names without a dot contribute nothing.
        return repoMetadata.getFiles().stream()
            .map(FileMetadata::getFilename)
            .map(this::getFileExtension)
            .filter(ext -> !ext.isEmpty())
            .collect(Collectors.toSet());
    }

    private String getFileExtension(String filename) {
        String lowerName = filename.toLowerCase();
        int dotIndex = lowerName.lastIndexOf('.');
        // Uses the last dot: "a.tar.gz" gives "gz", ".gitignore" gives "gitignore", and "Makefile"
        // gives "".
        return dotIndex >= 0 ? lowerName.substring(dotIndex + 1) : "";
    }

    private boolean isOnlyEarlyAccessFiles(Set<String> fileExtensions, Map<String, Set<String>> earlyAccessExtensions) {
        Set<String> earlyAccessFileTypes = earlyAccessExtensions.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
        return fileExtensions.stream().allMatch(earlyAccessFileTypes::contains);
    }

    private boolean hasRequiredEarlyAccessEngines(Set<String> fileExtensions,
                                            Map<String, Set<String>> earlyAccessExtensions,
                                            RepositoryMetadata repoMetadata) {
        List<String> enabledEngines = repoMetadata.getRepoSettings().getSASTSettings().getEarlyAccessEngines();
        // Keeps engines whose extensions appear in the repository. For example, a repo of only
        // .lua files passes only if the enabled engines list contains "lua".
        return earlyAccessExtensions.entrySet().stream()
            .filter(entry -> entry.getValue().stream().anyMatch(fileExtensions::contains))
            .map(Map.Entry::getKey)
            .anyMatch(enabledEngines::contains);
    }

    private boolean hasAnySupportedFiles(Set<String> fileExtensions) {
        // The extensions arrive already lowercased by getFileExtension.
        return fileExtensions.stream().anyMatch(ext ->
            supportedFileExtensions.contains(ext.toLowerCase()));
    }

    private boolean hasAnySupportedFileNames(RepositoryMetadata repoMetadata) {
        // Base names are lowercased first to match the lowercase entries loaded in the
        // constructor.
        return repoMetadata.getFiles().stream()
            .map(FileMetadata::getFilename)
            .map(String::toLowerCase)
            .map(this::getBaseName)
            .anyMatch(supportedFileNames::contains);
    }
}
