/*
 * Immutable record holding only an error message, possibly null.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

public record OauthFinishResponseDto(String error) {
}
