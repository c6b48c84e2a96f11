package com.valsanor.bolt.ws.connector.response;

/**
 * A user as the internal group calls carry it.
 */
public class InternalUserATO {
}
