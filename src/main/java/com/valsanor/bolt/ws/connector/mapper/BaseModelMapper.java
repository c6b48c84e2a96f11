package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Base for mappers that turn one JSON node into a model. The helpers return null when the property
 * is absent.
 */
public abstract class BaseModelMapper <T>{

	/**
	 * Map the json to model
	 * @param jsonNode - json node
	 * @return - model
	 */
	public abstract T getModel(JsonNode jsonNode);
	
	/**
	 * Get string property
	 * 
	 * @param jsonMember - json member
	 * @param property   - property to retrieve
	 * @return string property
	 */
	protected String getNodeString(JsonNode jsonMember, String property) {
				
		// Get the property
		JsonNode propertyValue = jsonMember.get(property);

		// Check if exists
		if (propertyValue != null) {
			// asText turns a JSON null into the text "null", which is only logged here and is
			// still returned.
			String propertyString = propertyValue.asText();
			if (propertyString.equals("null")) {
				System.out.println(
						"propertyString is \"null\". property: " + property + ", jsonMember: " + jsonMember.toString().replace("\r", "").replace("\n", " "));
			}
			return propertyString;
		}
		
		return null;
	}
	
	/**
	 * Get integer property
	 * 
	 * @param jsonMember - json member
	 * @param property   - property to retrieve
	 * @return int property
	 */
	protected Integer getNodeInt(JsonNode jsonMember, String property) {
				
		// Get the property
		JsonNode propertyValue = jsonMember.get(property);

		// Check if exists
		if (propertyValue != null) {
			// asInt gives 0 for JSON null or text that doesn't parse as a number, so a present but
			// unusable value reads as 0.
			Integer propertyString = propertyValue.asInt();
			if (propertyString.equals("null")) {
				return null;
			}
			return propertyString;
		}
		
		return null;
	}	
	
	/**
	 * Get double property
	 * 
	 * @param jsonMember - json member
	 * @param property   - property to retrieve
	 * @return double property
	 */
	protected Double getNodeDouble(JsonNode jsonMember, String property) {
				
		// Get the property
		JsonNode propertyValue = jsonMember.get(property);

		// Check if exists
		if (propertyValue != null) {
			// Non-numeric values, including numeric strings such as "1.5", are treated the same as
			// an absent property.
			if (propertyValue.isNumber()) {
				return propertyValue.asDouble();
			}
		}
		
		return null;
	}
	
	/**
	 * Get long property
	 * 
	 * @param jsonMember - json member
	 * @param property   - property to retrieve
	 * @return long property
	 */
	protected Long getNodeLong(JsonNode jsonMember, String property) {
				
		// Get the property
		JsonNode propertyValue = jsonMember.get(property);

		// Check if exists
		if (propertyValue != null) {
			if (propertyValue.isNumber()) {
				return propertyValue.asLong();
			}
		}
		
		return null;
	}
	
	/**
	 * Get boolean property
	 * 
	 * @param jsonMember - json member
	 * @param property   - property to retrieve
	 * @return boolean property
	 */
	protected Boolean getNodeBool(JsonNode jsonMember, String property) {
				
		// Get the property
		JsonNode propertyValue = jsonMember.get(property);

		// Check if exists
		if (propertyValue != null) {
			if (propertyValue.isBoolean()) {
				return propertyValue.asBoolean();
			}
		}
		// An absent or non-boolean property reads as false, never null, unlike the other helpers.
		return false;
	}
}
