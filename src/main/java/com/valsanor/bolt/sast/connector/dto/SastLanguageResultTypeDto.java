package com.valsanor.bolt.sast.connector.dto;

/**
 * Type entry of a per-language result count (SastLanguageResultCountDto). Nothing in this server
 * reads its content, so no fields are mapped.
 */
public class SastLanguageResultTypeDto {
}
