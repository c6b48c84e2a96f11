package com.valsanor.bolt.ws.connector.response;

/**
 * One library of a hierarchy answer.
 */
public class ApiLibraryInfo {
}
