/*
 * Implements the JsonSerializer contract on Gson: validation, merging, element insertion and
 * removal, and conversion of objects and lists. Three static Gson instances are built by the first
 * constructed instance and shared by every later one; they differ only in null output and pretty
 * printing, and all encode Date as epoch milliseconds. setTypeAdapter replaces only the plain
 * gson, which most methods use, so it changes behaviour for every instance. Merge and removal edit
 * the parsed original JsonObject tree in place and then serialize it again.
 */
package com.valsanor.common.imp.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.stream.JsonReader;
import com.valsanor.common.json.CustomMergeStrategy;
import com.valsanor.common.json.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GoogleJsonSerializerImpl implements JsonSerializer
{
	/**
	 * gsonWithNulls is used only by serializeWithNulls, and gsonWithPrettyPrint only by
	 * removeJsonElements.
	 */
	private static Gson gson=null;
	private static Gson gsonWithNulls=null;
	private static Gson gsonWithPrettyPrint=null;

	/**
	 * ser and deser are instance field initializers, so they are set before this body runs even
	 * though they appear later in the file. The adapters captured are those of the first instance
	 * that finds a field null.
	 */
	public GoogleJsonSerializerImpl() {
		if (gson==null) {
			gson= new GsonBuilder().registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser).create();
		}
		if(gsonWithPrettyPrint==null) {
			gsonWithPrettyPrint = new GsonBuilder().registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser).setPrettyPrinting().create();
		}
		if(gsonWithNulls==null){
			gsonWithNulls = new GsonBuilder().serializeNulls().registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser).create(); 
		}
	}

	/**
	 * Returns null when data parses as a JSON object, otherwise the exception message. A top-level
	 * array or primitive also fails, because the target type is JsonObject.
	 */
	@Override
	public String validate(String data)
	{
		try
		{
			gson.fromJson(data, JsonObject.class);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage();
		}
		return null;
	}

	/**
	 * Overriding values win on scalar conflicts. For example, merging {"a":1,"b":{"x":1}} with
	 * {"a":2,"b":{"y":2}} gives {"a":2,"b":{"x":1,"y":2}}.
	 */
	@Override
	public String merge(String originalData, String overridingData) {
		JsonObject originalJson= gson.fromJson(originalData, JsonObject.class);
		JsonObject overridingJson= gson.fromJson(overridingData, JsonObject.class);
		// A null strategy means every scalar conflict is resolved by overwriting.
		mergeJsonObjects(originalJson, overridingJson, null);
		return gson.toJson(originalJson);
	}

	@Override
	public String merge(String originalData, String overridingData, CustomMergeStrategy customMergeStrategy) {
		JsonObject originalJson= gson.fromJson(originalData, JsonObject.class);
		JsonObject overridingJson= gson.fromJson(overridingData, JsonObject.class);
		mergeJsonObjects(originalJson, overridingJson, customMergeStrategy);
		return gson.toJson(originalJson);
	}

	/**
	 * A member that already has the same name is replaced. elementValue goes through gson, so a
	 * Date becomes a millisecond number.
	 */
	@Override
	public String addElement(String data, String elementName, Object elementValue) {
		JsonObject originalJson= gson.fromJson(data, JsonObject.class);
		originalJson.add(elementName, gson.toJsonTree(elementValue));
		return gson.toJson(originalJson);
	}

	@Override
	public String addElement(String data, String parentElementName, String elementName, Object elementValue) {
		JsonObject originalJson= gson.fromJson(data, JsonObject.class);
		// A missing parent member gets a new empty object; an existing parent keeps its other
		// members.
		JsonObject parent=originalJson.getAsJsonObject(parentElementName)==null?new JsonObject():originalJson.getAsJsonObject(parentElementName);
		parent.add(elementName, gson.toJsonTree(elementValue));
		originalJson.add(parentElementName, parent);
		return gson.toJson(originalJson);
	}

	@Override
	public String removeJsonElements(String jsonString, Map<String, Object> elementsToDelete) {
		JsonObject json= gson.fromJson(jsonString, JsonObject.class);
		removeJsonElements(json, elementsToDelete, null);
		// This is the only method whose output is pretty-printed.
		return gsonWithPrettyPrint.toJson(json);
	}

	/**
	 * The stream is not closed here and is decoded with the platform default charset.
	 */
	@Override
	public <T> T deserialize(InputStream stream, Class<T> destinationClass) {
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		return gson.fromJson(reader, destinationClass);
	}

	/**
	 * getBytes and the InputStreamReader both use the platform default charset, so the text
	 * round-trips unchanged.
	 */
	@Override
	public synchronized <T> T deserialize(String data, Class<T> destinationClass) {
		if (data == null) {
			return null;
		}
		try {
			try (InputStream is = new ByteArrayInputStream(data.getBytes())) {
				return deserialize(is, destinationClass);
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public <T> T deserialize(InputStream stream, Type classType) {
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		return gson.fromJson(reader, classType);
	}

	@Override
	public <T> T deserialize(String data, Type classType) {
		if (data == null) {
			return null;
		}
		try {
			try (InputStream is = new ByteArrayInputStream(data.getBytes())) {
				return deserialize(is, classType);
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public <T> List<T> deserializeList(InputStream stream, Class<T> destinationClass) {
		JsonReader reader = new JsonReader(new InputStreamReader(stream));
		JsonParser parser=new JsonParser();
		// The input must be a top-level JSON array, or getAsJsonArray throws
		// IllegalStateException. Each element is converted separately with gson, so any registered
		// adapters apply to it.
		JsonArray jsonArray=parser.parse(reader).getAsJsonArray();
		List<T> result=new ArrayList<>();
		for (JsonElement json:jsonArray){
			T entity=gson.fromJson(json, destinationClass);
			result.add(entity);
		}
		return result;
	}

	@Override
	public <T> List<T> deserializeList(String data, Class<T> destinationClass) {
		if (data == null) {
			return null;
		}
		try {
			try (InputStream is = new ByteArrayInputStream(data.getBytes())) {
				return deserializeList(is, destinationClass);
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public synchronized <T> String serialize(T data) {
		String json=gson.toJson(data);
		return json;
	}

	@Override
	public synchronized <T> String serializeWithNulls(T data) {
		String json=gsonWithNulls.toJson(data);
		return json;
	}

	/**
	 * The builder starts from scratch, so an adapter registered by an earlier call is dropped, and
	 * only one base class is handled at a time. gsonWithNulls and gsonWithPrettyPrint keep their
	 * previous setup.
	 */
	@Override
	public <T> void setTypeAdapter(Class<T> baseClass, Map<String,Class> derivedType) {
		DerivedClassDtoDeserializer<T> derivedDeserializer=new DerivedClassDtoDeserializer<>();
		derivedDeserializer.setDerivedType(derivedType);
		gson= new GsonBuilder().registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser).registerTypeAdapter(baseClass,derivedDeserializer).create();
	}

	/************************************ Local Methods & Data Structure ***********************************/
	private com.google.gson.JsonSerializer<Date> ser = new com.google.gson.JsonSerializer<Date>() {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// Dates are written as epoch milliseconds; for example, new Date(1500) becomes 1500.
			return src == null ? null : new JsonPrimitive(src.getTime());
		}
	};

	private JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			if(json==null) {
				return null;
			}
			// A string of digits with an optional minus sign is read as epoch milliseconds, so
			// "-1000" is one second before the epoch. Any other text must match the English
			// month-name pattern, or a JsonParseException is thrown.
			if (json.getAsString().matches("^-?\\d+$"))
			{
				return new Date(json.getAsLong());
			} else
			{
				// A new SimpleDateFormat is created per call because instances of that class must
				// not be shared between threads.
				DateFormat format = new SimpleDateFormat("MMMM d, yyyy hh:mm:ss a", Locale.ENGLISH);
				Date date = null;
				try
				{
					date = format.parse(json.getAsString());
				} catch (ParseException e)
				{
					throw new JsonParseException(e);
				}
				return date;
			}
		}
	};

	/************************************* Inner Classes ****************************************/
	public class DerivedClassDtoDeserializer<T> implements JsonDeserializer<T>, com.google.gson.JsonSerializer<T> {

		/**
		 * Maps the value of the JSON "type" member to the concrete class to build.
		 */
		private Map<String,Class> derivedType= new HashMap<>();

		private Gson tmpGson=null;

		/**
		 * tmpGson carries only the Date adapters, not this deserializer, so the fromJson call in
		 * deserialize does not recurse back into it.
		 */
		public DerivedClassDtoDeserializer() {
			 tmpGson= new GsonBuilder().registerTypeAdapter(Date.class, ser).registerTypeAdapter(Date.class, deser).create();
		}

		@Override
		public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
			 return tmpGson.toJsonTree(src);
		}

		@Override
		public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();
			// A missing "type" member makes get return null, and the next line throws
			// NullPointerException. An unknown type value throws IllegalArgumentException.
			JsonElement jsonElement=jsonObject.get("type"); //read the type key to determine the type to be deserialized
			String type=jsonElement.getAsString();
			Class clazz= derivedType.get(type);
			if(clazz==null) {
				throw new IllegalArgumentException();
			}
			return (T) tmpGson.fromJson(json, clazz);
		}

		public Map<String, Class> getDerivedType() {
			return derivedType;
		}

		public void setDerivedType(Map<String, Class> derivedType) {
			this.derivedType = derivedType;
		}
	}

	/**
	 * Walks the overriding members. Objects present on both sides are merged recursively, and
	 * arrays are concatenated without removing duplicates, so [1,2] and [2,3] become [1,2,2,3].
	 * Other values are overwritten or, for strategy keys, combined. Members found only on the
	 * overriding side are added.
	 */
	private void mergeJsonObjects(JsonObject originalJson, JsonObject overridingJson, CustomMergeStrategy customMergeStrategy) {
		for (Map.Entry<String, JsonElement> overridingEntry : overridingJson.entrySet()) {
			String key = overridingEntry.getKey();
			JsonElement overridingVal = overridingEntry.getValue();

			if (originalJson.has(key)) {
				JsonElement leftVal = originalJson.get(key);
				if (leftVal.isJsonObject() && overridingVal.isJsonObject()) {
					mergeJsonObjects(leftVal.getAsJsonObject(), overridingVal.getAsJsonObject(), customMergeStrategy);
				} 
				else if (leftVal.isJsonArray() && overridingVal.isJsonArray()) {
					JsonArray leftArr = leftVal.getAsJsonArray();
					JsonArray rightArr = overridingVal.getAsJsonArray();

					for (int i = 0; i < rightArr.size(); i++) {
						leftArr.add(rightArr.get(i));
					}
				} else {
					// Values are combined only when the strategy names the key and the original
					// string is non-empty; an empty original falls through to plain overwrite.
					if(customMergeStrategy!=null && customMergeStrategy.shouldAppendKey(key) && StringUtils.isNotEmpty(leftVal.getAsString())){
						String delimiter=customMergeStrategy.getValuesDelimiterRegex();
						Set<String> valuesToAppend=new HashSet<>(Arrays.asList(leftVal.getAsString().split(delimiter)));
						Set<String> existingValues=new HashSet<>(Arrays.asList(overridingVal.getAsString().split(delimiter)));
						if(!valuesToAppend.isEmpty()) {
							existingValues.addAll(valuesToAppend);
						}
						// The union of both sides is joined with "," whatever the split regex is,
						// in HashSet order with duplicates removed. For example, "a,b" and "b,c"
						// split on "," give a, b and c in unspecified order.
						String rightValStr = StringUtils.join(existingValues, ",");
						originalJson.addProperty(key, rightValStr);
					} else {
						originalJson.add(key, overridingVal);
					}
				}
			} else {
				originalJson.add(key, overridingVal);
			}
		}
	}

	/*
	 * Remove matching elements from jsonString based on supplied elementsToDelete parameter values. Note: If key exists but value is not equal in both jsonString & elementsToDeleteMap then the key will not be removed
	 */
	private void removeJsonElements(JsonObject json, Map<String, Object> elementsToDelete, String parent) {
		// Removing through the iterator lets members be deleted during the loop without
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<String, JsonElement>> iterator = json.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, JsonElement> jsonEntry = iterator.next();
			// Keys are dotted paths. In {"a":{"b":1}}, the leaf is checked under "a.b".
			String key =(parent==null?"":parent+".") + jsonEntry.getKey();
			JsonElement jsonElement = jsonEntry.getValue();
			// Only nested objects are descended. Arrays are leaves and are compared by their JSON
			// text, and an object emptied of all its members stays in place.
			if (jsonElement.isJsonObject()) {
				removeJsonElements(jsonElement.getAsJsonObject(), elementsToDelete, key);
			} else {
				if (elementsToDelete.containsKey(key)) {
					Object valueToDelete=elementsToDelete.get(key);
					Object jsonElementVal=getJsonElementAsObject(jsonElement);
					// A null value in the map deletes the member regardless of its value. Numbers
					// are compared as BigDecimal, so an Integer 1 never matches, and 1 does not
					// match 1.0.
					if(valueToDelete==null || valueToDelete.equals(jsonElementVal)) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Converts a leaf to a Boolean, String, BigDecimal or null for comparison with the values in
	 * elementsToDelete. Arrays and objects come back as their JSON text.
	 */
	private Object getJsonElementAsObject(JsonElement jsonElement) {
		if(jsonElement==null) {
			return null;
		}
		if(jsonElement.isJsonNull()) {
			return null;
		}
		if(jsonElement.isJsonPrimitive()) {
			JsonPrimitive jsonPrimitive=jsonElement.getAsJsonPrimitive();
			if(jsonPrimitive.isBoolean()) {
				return jsonPrimitive.getAsBoolean();
			}
			if(jsonPrimitive.isString()) {
				return jsonPrimitive.getAsString();
			}
			if(jsonPrimitive.isNumber()) {
				return jsonPrimitive.getAsBigDecimal();
			}
			return jsonPrimitive.toString();
		}
		return jsonElement.toString();
	}
}
