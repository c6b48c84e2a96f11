/*
 * Requests the supported file extensions and carries no data beyond the fixed type name and the
 * user key given to the superclass.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetSupportedFileExtensionsRequest extends BaseWsRequest{
	private static final String GET_SUPPORTED_FILE_EXTENSIONS_REQUEST = "getSupportedFileExtensions";

	public GetSupportedFileExtensionsRequest(String userKey) {
		super(GET_SUPPORTED_FILE_EXTENSIONS_REQUEST, userKey);
	}
}
