/*
 * Requests the inventory of one project, with a flag for in-house data. The constructor sends the
 * fixed type name and the user key to the superclass and stores both fields, which setters can
 * change.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetProjectInventoryRequest extends BaseWsRequest {
	private static final String GET_PROJECT_INVENTORY_REQUEST = "getProjectInventory";
	private String projectToken;
	/**
	 * Primitive boolean, so unlike a boxed Boolean it can never hold null.
	 */
	private boolean includeInHouseData;
	
	public GetProjectInventoryRequest(String userKey, String projectToken, boolean includeInHouseData) {
		super(GET_PROJECT_INVENTORY_REQUEST, userKey);
		this.projectToken = projectToken;
		this.includeInHouseData = includeInHouseData;
	}

	public String getProjectToken() {
		return projectToken;
	}

	public void setProjectToken(String projectToken) {
		this.projectToken = projectToken;
	}

	public boolean isIncludeInHouseData() {
		return includeInHouseData;
	}

	public void setIncludeInHouseData(boolean includeInHouseData) {
		this.includeInHouseData = includeInHouseData;
	}
}
