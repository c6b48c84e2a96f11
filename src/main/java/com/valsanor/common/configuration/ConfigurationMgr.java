package com.valsanor.common.configuration;

import java.util.List;

/**
 * Configuration manager interface for easy reading values from property file
 */
public interface ConfigurationMgr {

    /**
     * get from the properties file using the class loader
     */
    String getConfigHomePath();

    /**
     * get the property as String
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @param filePath   File name including the path that contains the property.
     * @return Value of configName property or if missing value as default or null if param missing from the parameter also.
     */
    String getString(String configName, String value, String filePath);

    /**
     * get the property as String from default file
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @return Value of configName property or if missing value as default or null if param missing from the parameter also.
     */
    String getString(String configName, String value);

    /**
     * get String property from default file, if missing null will be returned
     *
     * @param configName Name of property.
     * @return Value of configName property or null if missing.
     */
    String getString(String configName);

    /**
     * get the property as Integer
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @param filePath   File name including the path that contains the property.
     * @return Value of configName property or if missing value as default.
     */
    int getInt(String configName, Integer value, String filePath);

    /**
     * get the property as Integer from default file
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @return Value of configName property or if missing value as default.
     */

    int getInt(String configName, Integer value);

    /**
     * get Integer property from default file
     *
     * @param configName Name of property.
     * @return Value of configName property.
     */
    int getInt(String configName);

    /**
     * get the property as float
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @param filePath   File name including the path that contains the property.
     * @return Value of configName property or if missing value as default or null if param missing from the parameter also.
     */
    Float getFloat(String configName, Float value, String filePath);

    /**
     * get the property as float from default file
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @return Value of configName property or if missing value as default or null if param missing from the parameter also.
     */
    Float getFloat(String configName, Float value);

    /**
     * get float property from default file, if missing null will be returned
     *
     * @param configName Name of property.
     * @return Value of configName property or null if missing.
     */
    Float getFloat(String configName);

    /**
     * get the property as boolean
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @param filePath   File name including the path that retrieves the property.
     * @return Value of configName property or if missing value as default.
     */
    boolean getBoolean(String configName, boolean value, String filePath);

    /**
     * get the property as boolean from default file
     *
     * @param configName Name of property.
     * @param value      Value to return in case of no property available.
     * @return Value of configName property or if missing value as default.
     */
    boolean getBoolean(String configName, boolean value);

    /**
     * get boolean property from default file
     *
     * @param configName Name of property.
     * @return Value of configName property.
     */
    boolean getBoolean(String configName);

    /**
     * get the list per delimiter property from default file, if missing null will be returned
     *
     * @param configName Name of property.
     * @param delimiter  Delimiter of the list values. Currently supported delimiters are space and coma.
     * @return Value of configName property or null if missing.
     */
    List<String> parseList(String configName, String delimiter, List<String> defaultValue);

    /**
     * get the list per type property from default file, if missing null will be returned
     *
     * @param configName Name of property.
     * @param type       Class of the list.
     * @return Value of configName property or null if missing.
     */
    <T> List<T> getList(String configName, Class<T> type);

    /**
     * set the property to new/existing property
     *
     * @param configName Name of property.
     * @param value      Value to set.
     */
    void setProperty(String configName, Object value);

    /**
     * set the property to new/existing property in the specific file
     *
     * @param configName Name of property.
     * @param value      Value to set.
     * @param fileName   File name including the path that contains the property.
     */
    void setProperty(String fileName, String configName, Object value);

}
