package com.valsanor.bolt.ws.connector.response;

/**
 * One alert of an alerts answer.
 */
public class ApiAlertInfo {
}
