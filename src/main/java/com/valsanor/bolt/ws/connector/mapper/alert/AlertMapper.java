/*
 * Turns one alert JSON object into an Alert. The nested library and vulnerability objects go back
 * through WsMapperFactory as text, so their own mappers build them.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

/**
 * Maps {@link Alert} model: "library", "vulnerability", "type", "description", "status", "date",
 * "modifiedDate", "directDependency".
 */
public class AlertMapper extends BaseModelMapper<Alert> {

	/**
	 * Returns null when the alert has no library.
	 */
	@Override
	public Alert getModel(JsonNode jsonNode) {
		Alert alert = null;

		JsonNode libraryNode = jsonNode.get("library");
		// JsonNode.get gives Java null only for a missing field, so an alert without "library" is
		// dropped as a whole.
		if (libraryNode != null) {
			alert = new Alert();
			Library library = WsMapperFactory.getModel(libraryNode.toString(), Library.class);
			alert.setLibrary(library);

			JsonNode vulnerabilityNode = jsonNode.get("vulnerability");
			if (vulnerabilityNode != null) {
				// A missing "vulnerability" leaves the alert's vulnerability unset instead of
				// failing the mapping.
				VulnerabilityAlert vulnerabilityAlert = WsMapperFactory.getModel(vulnerabilityNode.toString(), VulnerabilityAlert.class);
				alert.setVulnerabilityAlert(vulnerabilityAlert);
			}

			alert.setType(getNodeString(jsonNode, "type"));
			alert.setDescription(getNodeString(jsonNode, "description"));
			alert.setAlertStatus(getNodeString(jsonNode, "status"));
			alert.setDate(getNodeString(jsonNode, "date"));
			alert.setModifiedDate(getNodeString(jsonNode, "modifiedDate"));
			alert.setDirectDependency(getNodeBool(jsonNode, "directDependency"));
		}

		return alert;
	}
}
