/*
 * Collects the alerts of a response by mapping each array element as an Alert through
 * WsMapperFactory.
 */
package com.valsanor.bolt.ws.connector.mapper.alert;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "alerts" array; null when it is absent.
 */
public class AlertsMapper extends BaseModelMapper<List<Alert>> {

	@Override
	public List<Alert> getModel(JsonNode jsonNode) {
		List<Alert> alerts = null;
		JsonNode alertsNode = jsonNode.get("alerts");
		if (alertsNode != null) {
			alerts = new ArrayList<>();
			for (JsonNode alertNode : alertsNode) {
				Alert alert = WsMapperFactory.getModel(alertNode.toString(), Alert.class);
				// Elements that map to null, such as alerts without a library, are skipped; an
				// empty array gives an empty list, not null.
				if (alert != null) {
					alerts.add(alert);
				}
			}
		}
		return alerts;
	}
}
