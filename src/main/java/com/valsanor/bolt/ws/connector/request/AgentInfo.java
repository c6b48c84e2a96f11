/*
 * Holds one mutable static version string, which stays null until it is assigned.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * This program's version as read at start from its properties (AppRunner sets it).
 */
public class AgentInfo {

    public static String AGENT_VERSION;

    private AgentInfo() {
    }
}
