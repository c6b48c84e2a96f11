package com.valsanor.bolt.ws.connector.response;

/**
 * One source file of a library source-files answer.
 */
public class SourceFileATO {
}
