/*
 * Loads a tab-separated file that maps owner names to business unit names, once, in the
 * constructor, and answers case-insensitive lookups from the resulting in-memory map. The file
 * path comes from configuration. Each problem met while loading is logged, and the first one is
 * kept so callers can check getInitializationError. The map is never null; a missing path, a
 * missing file or a read failure leaves it empty.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.model.settings.BusinessUnitMapping;
import com.valsanor.bolt.service.BusinessUnitMappingProvider;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBasedBusinessUnitMappingProvider implements BusinessUnitMappingProvider {
    /**
     * Configuration key whose value is the mapping file path.
     */
    private static final String MAPPING_FILE_PATH_KEY = "business.unit.mapping.file.path";

    private Logger logger;
    /**
     * Keyed by the owner name, lowercased and trimmed by getMappingKey; each value keeps the line
     * number it came from.
     */
    private Map<String, BusinessUnitMapping> mapping;
    /**
     * Null when loading met no problem; otherwise holds the first problem, which may be a fatal
     * one or only a skipped line.
     */
    private String initializationError;

    public FileBasedBusinessUnitMappingProvider(IocContainer ioc) {
        logger = ioc.get(LoggerFactory.class).getLogger(FileBasedBusinessUnitMappingProvider.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        String mappingFilePath = config.getString(MAPPING_FILE_PATH_KEY);
        // Must be reset before the read, because readMappingFromFile assigns this field while it
        // runs.
        initializationError = null;
        mapping = readMappingFromFile(new LogContext(), mappingFilePath);
    }

    @Override
    public boolean isEmpty() {
        return mapping.isEmpty();
    }

    @Override
    public String getInitializationError() {
        return initializationError;
    }

    @Override
    public BusinessUnitMapping get(LogContext logContext, String ownerName) {
        // The lookup key is normalized the same way as the file keys, so "Acme " finds an entry
        // written as "acme".
        if (StringUtils.isNotBlankOrWhitespace(ownerName)) {
            String key = getMappingKey(ownerName);
            return mapping.get(key);
        } else {
            logger.error(logContext, "Owner name is null!");
            return null;
        }
    }

    // Read file in the following format: <owner-name>\t<BU-name>
    private Map<String, BusinessUnitMapping> readMappingFromFile(LogContext logContext, String mappingFilePath) {
        // Each early return hands back an empty map, which isEmpty reports, and records why in
        // initializationError.
        if (StringUtils.isBlankOrWhitespace(mappingFilePath)) {
            initializationError = "Path to business unit mapping file is empty";
            logger.warn(logContext, initializationError);
            return new HashMap<>();
        }

        Path path = Paths.get(mappingFilePath);

        if (!Files.exists(path)) {
            initializationError = "Could not find business unit mapping file: " + path.toAbsolutePath();
            logger.warn(logContext, initializationError);
            return new HashMap<>();
        }

        List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            initializationError = "Failed to read business unit mapping file: " + path.toAbsolutePath();
            logger.error(logContext, initializationError, ex);
            return new HashMap<>();
        }

        int counter = 0;
        Map<String, BusinessUnitMapping> mapping = new HashMap<>();
        for (String line : lines) {
            counter++;
            // Example: "acme\tSales" gives two columns. "acme\tSales\tX" gives three and is
            // skipped. A line with no tab, an empty line or "acme\t" (split drops the trailing
            // empty string) gives one and is skipped.
            String[] cols = line.split("\t");
            if (cols.length != 2) {
                String error = "Failed to parse business unit mapping file. Expected 2 tab-delimited columns in line #"
                        + counter + ": \"" + line + "\"";
                logger.warn(logContext, error);
                // Only the first problem is kept; later ones are still logged.
                if (initializationError == null) {
                    initializationError = error;
                }
                continue;
            }
            String ownerName = cols[0].trim();
            // The owner name keeps its original case for the stored mapping, while the business
            // unit name is trimmed and passed through clearUnsupportedChars.
            String businessUnitName = StringUtils.clearUnsupportedChars(cols[1].trim());
            String key = getMappingKey(ownerName);
            BusinessUnitMapping businessUnitMapping = new BusinessUnitMapping(ownerName, businessUnitName, counter);
            // Duplicates are detected after normalization, so "Acme" and "acme" collide. The first
            // line wins and the later one is skipped.
            if (mapping.containsKey(key)) {
                String error = "The same organization exists twice: in line #" + counter + " and in line #"
                        + mapping.get(key).getLineNumber();
                logger.warn(logContext, error);
                if (initializationError == null) {
                    initializationError = error;
                }
                continue;
            }
            mapping.put(key, businessUnitMapping);
        }

        // The logged number is the count of mapped entries, so skipped lines are not included.
        logger.info(logContext, "Total business unit mapping file lines: " + mapping.size());
        return mapping;
    }

    private String getMappingKey(String ownerName) {
        // Lowercasing before trimming gives the same key for both file entries and lookups.
        return ownerName.toLowerCase().trim();
    }
}
