/*
 * Implements the JsonSerializer contract with no state and no parsing library. Callers get null
 * wherever GoogleJsonSerializerImpl returns a string, object or list, so they must handle null
 * results.
 */
package com.valsanor.common.imp.json;

import com.valsanor.common.json.CustomMergeStrategy;
import com.valsanor.common.json.JsonSerializer;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Stub JsonSerializer; every operation returns null or does nothing
 *
 */
public class JacksonJsonSeralizerImpl implements JsonSerializer
{
	/**
	 * Under the convention GoogleJsonSerializerImpl follows, a null result means valid, so every
	 * input reads as valid here.
	 */
	@Override
	public String validate(String data) {
		return null;
	}

	/**
	 * Returns null rather than a merged document, whatever the inputs are.
	 */
	@Override
	public String merge(String originalData, String overridingData) {
		return null;
	}

	@Override
	public String merge(String originalData, String overridingData, CustomMergeStrategy customMergeStrategy) {
		return null;
	}

	@Override
	public String addElement(String data, String elementName, Object elementValue) {
		return null;
	}

	@Override
	public String addElement(String data, String parentElementName, String elementName, Object elementValue) {
		return null;
	}

	@Override
	public String removeJsonElements(String jsonString, Map<String, Object> elementsToDelete) {
		return null;
	}

	/**
	 * The stream is neither read nor closed.
	 */
	@Override
	public <T> T deserialize(InputStream stream, Class<T> destinationClass) {
		return null;
	}

	@Override
	public <T> T deserialize(String data, Class<T> destinationClass) {
		return null;
	}

	@Override
	public <T> T deserialize(InputStream stream, Type classType) {
		return null;
	}

	@Override
	public <T> T deserialize(String data, Type classType) {
		return null;
	}

	/**
	 * Returns null rather than an empty list, so callers that iterate the result need a null
	 * check.
	 */
	@Override
	public <T> List<T> deserializeList(InputStream stream, Class<T> destinationClass) {
		return null;
	}

	@Override
	public <T> List<T> deserializeList(String data, Class<T> destinationClass) {
		return null;
	}

	@Override
	public <T> String serialize(T data) {
		return null;
	}

	@Override
	public <T> String serializeWithNulls(T data) {
		return null;
	}

	/**
	 * Derived types passed here have no effect on any later deserialize call.
	 */
	@Override
	public <T> void setTypeAdapter(Class<T> baseClass, Map<String, Class> derivedType) {
	}
}
