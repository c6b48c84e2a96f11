/*
 * Resolves configuration values from three layers: environment variables first, then the
 * properties files named in the classpath resource config.xml and merged into one
 * CombinedConfiguration, then the caller's defaults. The constructor does all the loading once,
 * reading each listed file from the config home directory. Every typed getter first asks a private
 * env-var helper, which tries a caller-given variable name and then a W4D_ name derived from the
 * key. Only then does it read the merged files. String getters and defaulted getters treat a value
 * still shaped like an unfilled ${...} placeholder as unset.
 */
package com.valsanor.common.imp.configuration;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.tree.MergeCombiner;

/**
 * @see ConfigurationMgr
 */
public class ConfigurationMgrImpl implements ConfigurationMgr {

    /**
     * Matches a whole value that starts with "${" and ends with "}", such as "${SMTP_HOST}",
     * marking an entry that was never filled in. matches() needs the entire string to fit, so
     * "x${A}" does not count.
     */
    private final static String CONFIGURATION_REGX_AS_DEFAULT ="(?i)\\$\\{.*.*}";
    private static final String CONFIG_XML = "config.xml";

    private final Logger                     logger;
    /**
     * Merged view of the loaded properties files. It is non-null once the constructor returns,
     * even after a load failure, so the getters use it without a null check.
     */
    private       CombinedConfiguration      config;
    /**
     * Mutable copy of the process environment taken once at construction, plus any names added by
     * setProperty. Later changes to the real environment are not seen.
     */
    private       Map<String, String>        environmentVariables;
    private       String                     configHomePath;


    public ConfigurationMgrImpl(LoggerFactory loggerFactory, String configHome) {
        this(loggerFactory, configHome, true);
    }

    public ConfigurationMgrImpl(LoggerFactory loggerFactory, String configHome, boolean isEnvVar) {
        this.logger = loggerFactory.getLogger(ConfigurationMgrImpl.class);
        // Overwritten at the start of the try. With isEnvVar true and the variable unset it
        // becomes null, and then new File(null, name) resolves each properties file against the
        // working directory.
        this.configHomePath = "C:\\LorleRix";

        try {
            if(isEnvVar) {
                this.configHomePath = System.getenv(configHome);
            } else {
                this.configHomePath = configHome;
            }

            XMLConfiguration definitionConfig = new XMLConfiguration();

            // Create a FileHandler to load config.xml
            FileHandler fileHandler = new FileHandler(definitionConfig);

            // Load config.xml from classpath
            URL configUrl = getClass().getClassLoader().getResource(CONFIG_XML);
            // Without config.xml no properties file is known, so this goes straight to the catch,
            // which leaves an empty configuration and no environment overrides.
            if (configUrl == null) {
                throw new ConfigurationException(CONFIG_XML + " not found in classpath");
            }
            logger.info("Found " + CONFIG_XML + " in classpath: " + configUrl);
            fileHandler.load(configUrl);

            // Now process the loaded configuration
            config = new CombinedConfiguration(new MergeCombiner());
            Parameters params = new Parameters();

            // One entry per properties element that carries a fileName attribute. The loop reads
            // config-name and optional by the same index i, so the lists line up only while every
            // properties element has a fileName.
            List<String> propertyFiles = definitionConfig.getList(String.class, "properties[@fileName]");

            for (int i = 0; i < propertyFiles.size(); i++) {
                String propertyFile = propertyFiles.get(i);
                String configName = definitionConfig.getString("properties(" + i + ")[@config-name]");
                // Defaults to false, so an element without the optional attribute is treated as
                // required.
                boolean isOptional = definitionConfig.getBoolean("properties(" + i + ")[@optional]", false);
                File file = new File(configHomePath, propertyFile);
                // A missing file, required or optional, is only logged: loading carries on, and
                // its keys resolve to env vars or defaults instead.
                if (file.exists()) {
                    FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                            new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                                    .configure(params.properties()
                                            .setFile(file));
                    // A file that exists but fails to parse throws ConfigurationException here and
                    // ends the loop. Files added before it stay in config, later ones are skipped,
                    // and the catch empties the environment overrides.
                    config.addConfiguration(builder.getConfiguration(), configName);
                    logger.info("Loaded configuration from: " + file.getAbsolutePath());
                } else {
                    if (!isOptional) {
                        logger.error("Required property file not found: " + file.getAbsolutePath());
                    } else {
                        logger.warn("Optional property file not found: " + file.getAbsolutePath());
                    }
                }
            }

            // Copied into a HashMap so setProperty can add entries; this runs only after every
            // listed file has been handled.
            this.environmentVariables = new HashMap<>(System.getenv());
        } catch (ConfigurationException e) {
            logger.error("Error reading config files", e);
            // config is still null only when config.xml was missing or failed to load, since it is
            // created right after that load.
            if (config == null) {
                config = new CombinedConfiguration(new MergeCombiner());
            }
            // After any load failure, environment overrides are off entirely, and every getter
            // falls through to the files or to the default.
            this.environmentVariables = new HashMap<>();
        }
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public String getConfigHomePath() {
        return this.configHomePath;
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public String getString(String key) {

        // Example: key "email.server.host" is first looked up as W4D_EMAIL_SERVER_HOST. A value
        // found there, even an empty one, wins over the files.
        String val = this.getEnvVar(key, null);
        if(val != null) {
            return val;
        }

        String strValue = this.config.getString(key);
        // An unfilled placeholder reads as missing, so callers get null rather than the literal
        // "${...}" text.
        if(strValue != null && strValue.matches(CONFIGURATION_REGX_AS_DEFAULT)) {
            logger.warn("Configuration " + key + " parameter has not modified " + strValue);
            strValue = null;
        }
        return strValue;
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public String getString(String key, String defaultValue) {
        // Passes no custom variable name, so only the derived W4D_ name can override the files.
        return this.getString(key, defaultValue, null);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public String getString(String key, String defaultValue, String envVarName) {

        String val = this.getEnvVar(key, envVarName);
        if(val != null) {
            return val;
        }

        // The library returns defaultValue when the key is absent; a placeholder value is swapped
        // for the same default just below.
        String strValue = config.getString(key, defaultValue);
        if(strValue != null && strValue.matches(CONFIGURATION_REGX_AS_DEFAULT)) {
            logger.warn("Configuration " + key + " parameter has not modified " + strValue);
            strValue = defaultValue;
        }
        return strValue;
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public int getInt(String key) {

        Integer val = this.getEnvVarAsInteger(key, null);
        if(val != null) {
            return val;
        }

        // No placeholder check here. An absent key makes Commons Configuration throw
        // NoSuchElementException, and a ${...} value fails the numeric conversion.
        return config.getInt(key);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public int getInt(String key, Integer defaultValue) {
        return this.getInt(key, defaultValue, null);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public int getInt(String key, Integer defaultValue, String envVarName) {

        Integer val = this.getEnvVarAsInteger(key, envVarName);
        if(val != null) {
            return val;
        }
        // An absent key counts as modified, so it reaches config.getInt below, which returns the
        // default. Only a placeholder takes this early return.
        if(false == checkIfParameterValueModified(key)) {
            return defaultValue;
        }

        // defaultValue is unboxed both here and in the early return above, so a null default
        // throws NullPointerException whenever the env lookup finds nothing.
        return config.getInt(key, defaultValue.intValue());
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public Float getFloat(String key) {

        // Example: getFloat("cache.ratio") is overridden by W4D_CACHE_RATIO before the files are
        // consulted.
        Float val = getEnvVarAsFloat(key, null);
        if(val != null) {
            return val;
        }

        return config.getFloat(key);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public Float getFloat(String key, Float defaultValue) {
        return this.getFloat(key, defaultValue, null);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public Float getFloat(String key, Float defaultValue, String envVarName) {

        Float val = this.getEnvVarAsFloat(key, envVarName);
        if(val != null) {
            return val;
        }
        if(!checkIfParameterValueModified(key)) {
            return defaultValue;
        }

        // Reached for an absent key or a real value; for an absent key the library returns
        // defaultValue, which may be null here.
        return config.getFloat(key, defaultValue);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public boolean getBoolean(String key) {

        Boolean val = this.getEnvVarAsBoolean(key, null);
        if(val != null) {
            return val;
        }

        return config.getBoolean(key);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return this.getBoolean(key, defaultValue, null);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue, String envVarName) {

        Boolean val = this.getEnvVarAsBoolean(key, envVarName);
        if(val != null) {
            return val;
        }
        if(false == checkIfParameterValueModified(key)) {
            return defaultValue;
        }

        return config.getBoolean(key, defaultValue);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public <T> List<T> getList(String key, Class<T> tClass) {

        // Reads the files only, with no env override and no placeholder check. The cast is
        // unchecked, so elements keep the types the configuration holds, and a mismatch shows up
        // only when the caller reads an element as T.
        List<T> list = (List<T>) config.getList(key);
        return list;
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public void setProperty(String key, Object value) {
        // Changes only the in-memory configuration. An environment entry for the same key still
        // takes precedence in the getters.
        config.setProperty(key, value);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public void setProperty(String key,String envVarName, Object value) {
        // value must be non-null. Getters find the stored name only when callers pass the same
        // envVarName or when it equals the derived W4D_ name. For example, setProperty("a.b",
        // "W4D_A_B", 5) makes getInt("a.b") return 5.
        environmentVariables.put(envVarName, value.toString());
        config.setProperty(key, value);
    }

    /**
     * @see ConfigurationMgr
     */
    @Override
    public List<String> parseList(String key, String delimiter, List<String> defaultValue) {
        // Reads the files only, without an env override or a placeholder check; a blank or absent
        // value returns defaultValue.
        String value = config.getString(key);
        if(StringUtils.isNotBlankOrWhitespace(value)) {
            // split takes a regular expression, so delimiters such as "|" or "." need escaping.
            // "a,b,,c" with "," gives [a, b, , c], and trailing empty fields are dropped.
            String[] parsedValues = value.split(delimiter);
            // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
            return Arrays.asList(parsedValues);
        }

        return defaultValue;
    }

    /**
     * Returns false when the configured value is still an unmodified ${...} placeholder
     */
    private boolean checkIfParameterValueModified(String key) {
        // An absent key yields null and so counts as modified, letting the caller's own lookup
        // supply the default.
        String strValue = config.getString(key, null);
        if(strValue != null && strValue.matches(CONFIGURATION_REGX_AS_DEFAULT)) {
            logger.warn("Configuration " + key + " parameter has not modified " + strValue);
            return false;
        }
        return true;
    }

    /**
     * Get boolean environment variable according to the following priority:
     * 1. custom environment variable name
     * 2. W4D_<UPPERCASE_PROPERTY_NAME>
     *
     * @param propertyName
     * @return
     */
    private Boolean getEnvVarAsBoolean(String propertyName, String envVarName) {

        String val = null;
        // The custom name is tried first. If it is unset or blank, the W4D_ name derived from the
        // key is tried, and envVarName is reassigned so the error log names the variable actually
        // read.
        if(StringUtils.isNotBlankOrWhitespace(envVarName)) {
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }
        if(StringUtils.isBlankOrWhitespace(val)) {
            // Retrieve env variable according to "W4D_<UPPERCASE_PROPERTY_NAME>"
            envVarName = getEnvVarName(propertyName);
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }

        if(val != null){
            try {
                // parseBoolean never fails: "TRUE" gives true, while "yes", "1" or an empty value
                // give false, and that false still overrides the files.
                return Boolean.parseBoolean(val);
            } catch (Exception ex) {
                logger.error("Failed to parse boolean env var. Key: " + envVarName + ", val: " + val, ex);
            }
        }
        return null;
    }

    /**
     * Get integer environment variable according to the following priority:
     * 1. custom environment variable name
     * 2. W4D_<UPPERCASE_PROPERTY_NAME>
     *
     * @param propertyName
     * @return
     */
    private Integer getEnvVarAsInteger(String propertyName, String envVarName) {

        String val = null;
        if(StringUtils.isNotBlankOrWhitespace(envVarName)) {
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }
        if(StringUtils.isBlankOrWhitespace(val)) {
            // Retrieve env variable according to "W4D_<UPPERCASE_PROPERTY_NAME>"
            envVarName = getEnvVarName(propertyName);
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }

        if(val != null){
            try {
                // parseInt does not trim, so " 42" or "4.2" fails. The failure is logged and null
                // is returned, so the caller falls back to the files.
                return Integer.parseInt(val);
            } catch (Exception ex) {
                logger.error("Failed to parse integer env var. Key: " + envVarName + ", val: " + val, ex);
            }
        }
        return null;
    }

    /**
     * Get float environment variable according to the following priority:
     * 1. custom environment variable name
     * 2. W4D_<UPPERCASE_PROPERTY_NAME>
     *
     * @param propertyName
     * @return
     */
    private Float getEnvVarAsFloat(String propertyName, String envVarName) {

        String val = null;
        if(StringUtils.isNotBlankOrWhitespace(envVarName)) {
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }
        if(StringUtils.isBlankOrWhitespace(val)) {
            // Retrieve env variable according to "W4D_<UPPERCASE_PROPERTY_NAME>"
            envVarName = getEnvVarName(propertyName);
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }

        if(val != null){
            try {
                // parseFloat ignores surrounding whitespace, so " 1.5" works, while "abc" is
                // logged and yields null, sending the caller to the files.
                return Float.parseFloat(val);
            } catch (Exception ex) {
                logger.error("Failed to parse float env var. Key: " + envVarName + ", val: " + val, ex);
            }
        }
        return null;
    }

    /**
     * Get environment variable according to the following priority:
     * 1. custom environment variable name
     * 2. W4D_<UPPERCASE_PROPERTY_NAME>
     *
     * @param propertyName
     * @return
     */
    private String getEnvVar(String propertyName, String envVarName) {

        String val = null;
        if(StringUtils.isNotBlankOrWhitespace(envVarName)) {
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }
        if(StringUtils.isBlankOrWhitespace(val)) {
            // Retrieve env variable according to "W4D_<UPPERCASE_PROPERTY_NAME>"
            envVarName = getEnvVarName(propertyName);
            val = this.environmentVariables.getOrDefault(envVarName, null);
        }

        // Unlike the typed helpers, a set but blank W4D_ value is returned as is, so getString can
        // yield an empty string that overrides the files.
        return val;
    }

    /**
     * Get environment variable name according to "W4D_<UPPERCASE_PROPERTY_NAME>"
     *
     * @param propertyName
     * @return
     */
    private String getEnvVarName(String propertyName) {

        // Retrieve env variable according to "W4D_<UPPERCASE_PROPERTY_NAME>"
        return "W4D_" + propertyName.replace(".", "_").toUpperCase().trim();
    }
}
