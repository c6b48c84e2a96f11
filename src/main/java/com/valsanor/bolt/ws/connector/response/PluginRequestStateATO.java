/*
 * Five states a request can report. GetRequestStateResponse carries one of them.
 */
package com.valsanor.bolt.ws.connector.response;

public enum PluginRequestStateATO {
	
	UNKNOWN, IN_PROGRESS, UPDATED, FINISHED, FAILED;

}
