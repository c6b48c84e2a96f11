package com.valsanor.common.json;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Json is passed in and returned as String or stream. Every method that changes json returns a new
 * string rather than editing its input. The type adapter set through setTypeAdapter applies to
 * later calls on the same instance.
 */
public interface JsonSerializer {

	/**
	 * Validates the given json string.
	 */
	public String validate(String jsonAsStr);

	/**
	 * Merges two given jsons.
	 *
	 * @param firstJson
	 *            - First json to merge.
	 * @param secondJson
	 *            - Second json to merge.
	 * @return A merged json.
	 */
	public String merge(String firstJson, String secondJson);

	/**
	 * Merges two given jsons according to the given strategy.
	 * Keys listed in the strategy with the append logic, found in both jsons,
	 * get their values appended; any other key is overridden.
	 * @param firstJson
	 *            - First json to merge.
	 * @param secondJson
	 *            - Second json to merge.
	 * @param strategy the keys to merge and the logic to merge them by
	 * @return A merged json.
	 */
	public String merge(String firstJson, String secondJson, CustomMergeStrategy strategy);

	/**
	 * Returns a new json String with a provided element added to it.
	 *
	 * @param jsonAsString
	 *            - The json String to add to.
	 * @param key
	 *            - The name of the element to add
	 * @param data
	 *            - The element to add, could be any Java object.
	 * @return A new json String with the element added.
	 */
	public String addElement(String jsonAsString, String key, Object data);

	/**
	 * Returns a new json String with a provided element added to it.
	 *
	 * @param jsonAsString
	 *            - The json String to add to.
	 * @param jsonPath
	 *            - A json path to the place in the json where the element
	 *            should be added.
	 * @param key
	 *            - The name of the element to add
	 * @param data
	 *            - The element to add, could be any Java object.
	 * @return A new json String with the element added.
	 */
	public String addElement(String jsonAsString, String jsonPath, String key, Object data);

	/**
	 * Returns a new json String with any elements in the json which has any of
	 * the given values conditionally removed.
	 *
	 * @param json
	 *            - The json string which will be traversed and elements will be
	 *            removed.
	 * @param valuesAndRemovalCondition
	 *            - map in which the key indicates a value of an element and the
	 *            value indicates whether or not the element needs to be
	 *            conditionally removed from the json.
	 * @return A new json String with the elements removed.
	 */
	public String removeJsonElements(String json, Map<String, Object> valuesAndRemovalCondition);

	/**
	 * Deserializes an object from the given input stream using the requested
	 * clazz. The json value expected to be POJO.
	 *
	 * @param inputStream
	 *            - The source stream which contains the json data.
	 * @param clazz
	 *            - The class to deserialize the json data to.
	 * @return An object instance.
	 */
	public <T> T deserialize(InputStream inputStream, Class<T> clazz);

	/**
	 * Deserializes an object from the given json string using the requested
	 * clazz. The json value expected to be POJO.
	 *
	 * @param jsonAsStr
	 *            - the json string.
	 * @param clazz
	 *            - The class to deserialize the json data to.
	 * @return An object instance.
	 */
	public <T> T deserialize(String jsonAsStr, Class<T> clazz);

	/**
	 * Deserializes an object from the given input stream using the requested
	 * type. The json value can be any json value.
	 *
	 * @param inputStream
	 *            - The source stream which contains the json data.
	 * @param type
	 *            - The expected type, specified in Class or ParameterizedType to
	 *            deserialize the json data to.
	 * @return An object instance.
	 */
	public <T> T deserialize(InputStream inputStream, Type type);

	/**
	 * Deserializes an object from the given json string using the requested
	 * type. The json value can be any json value.
	 *
	 * @param jsonAsStr
	 *            - The json data string.
	 * @param type
	 *            - The expected type, specified in Class or ParameterizedType to
	 *            deserialize the json data to.
	 * @return An object instance.
	 */
	public <T> T deserialize(String jsonAsStr, Type type);

	/**
	 * Deserializes an array from the given input stream by converting into a list of
	 * instances of the given type.
	 *
	 * @param inputStream
	 *            - The source stream which contains the json data.
	 * @param clazz
	 *            - The class to deserialize the json array items to.
	 * @return A list instance of the provided type.
	 */

	public <T> List<T> deserializeList(InputStream inputStream, Class<T> clazz);

	/**
	 * Deserializes an array from the given json string by converting into a list of
	 * instances of the given type.
	 *
	 * @param jsonAsStr
	 *            - The json string which contains the json data.
	 * @param clazz
	 *            - The class to deserialize the json array items to.
	 * @return A list instance of the provided type.
	 */

	public <T> List<T> deserializeList(String jsonAsStr, Class<T> clazz);

	/**
	 * Serializes the given object instance to a json String value.
	 *
	 * @param object
	 *            - An object to serialize.
	 * @return The Json string representation of this object.
	 */
	public <T> String serialize(T object);

	/**
	 * Serializes the given object instance to a json String value.
	 * include null properties as well.
	 *
	 * @param object
	 *            - An object to serialize.
	 * @return The Json string representation of this object.
	 */
	public <T> String serializeWithNulls(T object);

	/**
	 * 
	 * @param classToTransform
	 *            - The class
	 * @param typeAdapter
	 *            - type adapter method map, key = the method name that should run in
	 *            the transformation class
	 */
	public <T> void setTypeAdapter(Class<T> classToTransform, Map<String, Class> typeAdapter);

}
