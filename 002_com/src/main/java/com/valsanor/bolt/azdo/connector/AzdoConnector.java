package com.valsanor.bolt.azdo.connector;

/**
 * Declares no members; it serves only as a common type.
 */
public interface AzdoConnector {
}
