package com.valsanor.bolt.ws.connector.response;

/**
 * One project of a getAllProjects answer.
 */
public class PartnerProjectInfo {
}
