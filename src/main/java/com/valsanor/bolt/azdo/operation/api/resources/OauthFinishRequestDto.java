/*
 * Immutable carrier of a reference, an org token and user email.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

public record OauthFinishRequestDto(String ref, String orgToken, String userEmail) {
}
