/*
 * Decides whether a commit changes dependency manifests. Each changed file's base name is
 * lowercased. When the file asks for validation and a comparator exists for that name, the
 * comparator decides from the before and after contents whether dependencies changed; otherwise
 * the name is looked up in a list of known manifest names. If neither check finds a reason to
 * scan, a second pass checks the full paths against a list of manifest extensions. The name lists
 * are loaded once into static sets shared by every instance, and the rule is flagged to stop on
 * success but not on failure.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.comparators.GoPackageManifestComparator;
import com.valsanor.bolt.webhook.filter.comparators.MavenPackageManifestComparator;
import com.valsanor.bolt.webhook.filter.comparators.NPMPackageManifestComparator;
import com.valsanor.bolt.webhook.filter.comparators.PipfilePackageManifestComparator;
import com.valsanor.bolt.webhook.filter.comparators.SmartPackageManifestComparator;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.common.ioccontainer.IocContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageManifestRule extends BaseRule {

    private static String RULE_NAME = "Package Manifest";
    // static so the package file lists are only loaded once
    private static Set<String> packageManagerFiles = new HashSet<>();
    /**
     * Holds the suffixes read from supportedMetaFilesExtensions.txt exactly as written, without
     * lowercasing, so they match case-sensitively.
     */
    private static Set<String> packageManagerFilesByExtension = new HashSet<>();
    /**
     * Keyed by lowercased manifest name, which matches the lowercased base name that applyRule
     * looks up.
     */
    private static HashMap<String, SmartPackageManifestComparator> smartPackageManifestComparators = new HashMap<>();
    /**
     * The configuration key, environment variable name and default for switching smart manifest
     * validation on; the limits below follow the same key-and-default pattern.
     */
    public static String ENABLE_SMART_MANIFEST_VALIDATION_KEY = "optimize.valid.push.detection";
    public static String ENABLE_SMART_MANIFEST_VALIDATION_ENV_VAR_NAME = "WS_OPTIMIZE_VALID_PUSH_DETECTION";
    public static boolean ENABLE_SMART_MANIFEST_VALIDATION_KEY_DEFAULT = true;

    public static String MAX_SMART_MANIFEST_FILES_KEY = "max.manifest.files.for.valid.push.detection";
    public static int MAX_SMART_MANIFEST_FILES_DEFAULT = 5;

    public static String MAX_SMART_MANIFEST_COMMITS_KEY = "max.manifest.commits.for.valid.push.detection";
    public static int MAX_SMART_MANIFEST_COMMITS_DEFAULT = 3;

    public PackageManifestRule(IocContainer ioc, int priority, String configurationPath) {
        super(priority, RULE_NAME);
        // the package files are initialized once and not for each instance
        if (packageManagerFiles.isEmpty()) {
            File supportedMetaFiles = new File(configurationPath + File.separator + "rules" + File.separator +
                    "supportedMetaFiles.txt");
            if (supportedMetaFiles.exists()) {
                List<String> metaFiles = getFileLines(supportedMetaFiles);
                for (String metaFile : metaFiles) {
                    packageManagerFiles.add(metaFile.toLowerCase());
                }
            }
        }

        if (packageManagerFilesByExtension.isEmpty()) {
            File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" + File.separator +
                    "supportedMetaFilesExtensions.txt");
            if (supportedMetaFilesExtensions.exists()) {
                List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
                packageManagerFilesByExtension.addAll(metaFilesExtensions);
            }
        }

        // smart comparators parse a package file and tell whether its dependencies actually changed

        NPMPackageManifestComparator npmComparator = new NPMPackageManifestComparator(ioc);
        // Every construction builds fresh comparators and puts them under the same keys, replacing
        // the earlier instances in the shared map.
        smartPackageManifestComparators.put(npmComparator.getPackageManifestName().toLowerCase(), npmComparator);

        MavenPackageManifestComparator mavenComparator = new MavenPackageManifestComparator(ioc);
        smartPackageManifestComparators.put(mavenComparator.getPackageManifestName().toLowerCase(), mavenComparator);

        PipfilePackageManifestComparator pipfileComparator = new PipfilePackageManifestComparator(ioc);
        smartPackageManifestComparators.put(pipfileComparator.getPackageManifestName().toLowerCase(), pipfileComparator);

        GoPackageManifestComparator goComparator = new GoPackageManifestComparator(ioc);
        smartPackageManifestComparators.put(goComparator.getPackageManifestName().toLowerCase(), goComparator);
    }

    @Override
    public boolean isStopOnRuleSuccess() {
        return true;
    }

    @Override
    public boolean isStopOnRuleFailure() {
        return false;
    }

    @Override
    public Class getRuleMetadata() {
        return CommitFilesMetadata.class;
    }

    @Override
    public boolean applyRule(Metadata metadata) {

        CommitFilesMetadata commitFilesMetadata = (CommitFilesMetadata) metadata;
        boolean isToScan = false;

        List<FileMetadata> files = new ArrayList<>();
        files.addAll(commitFilesMetadata.getAddedFiles());
        files.addAll(commitFilesMetadata.getModifiedFiles());
        files.addAll(commitFilesMetadata.getDeletedFiles());

        for (FileMetadata file : files) {
            // Takes the part after the last "/" and lowercases it, so "web/Package.JSON" becomes
            // "package.json"; a name without "/" is kept whole, because lastIndexOf returns -1.
            String filename = file.getFilename().substring(file.getFilename().lastIndexOf("/") + 1).toLowerCase();

            // A file handled by a comparator never falls through to the plain name lookup, so a
            // result of unchanged dependencies skips that file even if its name is in
            // packageManagerFiles.
            if (file.shouldValidateManifestChange() && smartPackageManifestComparators.containsKey(filename)) {
                // a null result means the comparator could not validate the change, which still triggers a scan
                // a false result means the dependencies did not change, so the next file is checked
                Boolean dependenciesHaveChanged = smartPackageManifestComparators.get(filename).haveDependenciesChanged(file.getLogContext(), file.getBeforeContent(), file.getContent());
                if (dependenciesHaveChanged == null || dependenciesHaveChanged) { // if we cannot validate or dependencies have changed, scan
                    isToScan = true;
                    break;
                }
                // we are skipping scanning the file
            } else if (packageManagerFiles.contains(filename)) {
                isToScan = true;
                break;
            }
        }

        // Runs only when no file matched above, and it covers every file again, including files
        // that a comparator judged unchanged.
        if (!isToScan) {
            for (String packageManagerFileExtension : packageManagerFilesByExtension) {
                for (FileMetadata file : files) {
                    // The full path is tested as written with no dot added, so an entry ".lock"
                    // matches "app/yarn.lock", but "Yarn.LOCK" needs its own entry.
                    if (file.getFilename().endsWith(packageManagerFileExtension)) {
                        isToScan = true;
                        break;
                    }
                }

                if (isToScan) {
                    break;
                }
            }
        }

        return isToScan;
    }
}
