package com.valsanor.bolt.gh.connector.dto;

/**
 * Declares no fields or methods, so it carries no shared state.
 */
public class GhBaseModel {
}
