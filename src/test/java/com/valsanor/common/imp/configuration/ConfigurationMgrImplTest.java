/*
 * Reads the classpath config.xml to find the first property file it declares, writes that file
 * under a temporary config home with two keys, and builds ConfigurationMgrImpl on that home. One
 * key has a plain value; the other holds an unresolved ${COMMON_TEST_UNSET} placeholder. Each test
 * thus reads through the manager's file, override and placeholder handling without touching the
 * real configuration home.
 */
package com.valsanor.common.imp.configuration;

import com.valsanor.common.imp.logger.LoggerFactory4jJImpl;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Uses the real classpath config.xml: the test keys go into the first property file it lists,
 * written to a temporary config home.
 */
class ConfigurationMgrImplTest {

    @TempDir
    Path home;

    private ConfigurationMgrImpl config;

    @BeforeEach
    void setUp() throws Exception {
        XMLConfiguration definition = new XMLConfiguration();
        new FileHandler(definition).load(getClass().getClassLoader().getResource("config.xml"));
        // A Commons Configuration key: the fileName attribute of the first properties element,
        // resolved below against the temporary home.
        String firstFile = definition.getString("properties(0)[@fileName]");
        Path file = home.resolve(firstFile);
        // The file name may include folders, which must exist before the file is written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "common.test.key=from-file\ncommon.test.placeholder=${COMMON_TEST_UNSET}\n");

        config = new ConfigurationMgrImpl(new LoggerFactory4jJImpl(), home.toString(), false);
    }

    /** W4D_<KEY with dots as underscores, upper case> overrides the file value. */
    @Test
    void w4dEnvironmentNameOverridesFileValue() {
        assertEquals("from-file", config.getString("common.test.key"));
        // setProperty with an environment-variable name writes that name into the override map.
        config.setProperty("common.test.other", "W4D_COMMON_TEST_KEY", "from-env");
        assertEquals("from-env", config.getString("common.test.key"));
    }

    /** A value left as ${...} counts as unset: null, or the caller's default. */
    @Test
    void placeholderValueCountsAsUnset() {
        assertNull(config.getString("common.test.placeholder"));
        assertEquals("fallback", config.getString("common.test.placeholder", "fallback"));
    }
}
