/*
 * Wraps a collection of ApiAlertInfo as an API response. toString renders it as
 * GetAlertsResponse{alerts=...} using the collection's own toString.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;

public class GetAlertsResponse extends ApiResponse {
	
	private Collection<ApiAlertInfo> alerts;
	
	public GetAlertsResponse(Collection<ApiAlertInfo> alerts) {
		this.alerts = alerts;
	}

	@Override
	public String toString() {
		return "GetAlertsResponse{" +
				"alerts=" + alerts +
				'}';
	}

	public Collection<ApiAlertInfo> getAlerts() {
		return alerts;
	}
	
	public void setAlerts(Collection<ApiAlertInfo> alerts) {
		this.alerts = alerts;
	}
}
