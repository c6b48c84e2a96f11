package com.valsanor.bolt.azdo.connector.dto;

/**
 * Outcome of an Entra token request: the token itself, the rejected flag, and the raw HTTP
 * status when the call failed. In the success case both flags are false/null; in the failure case
 * {@code token} is null.
 */
public record AzdoEntraTokenResult(AzdoEntraTokenDto token, boolean rejected, String httpStatus) {

    /**
     * A granted result never carries a status, and a failed one always leaves token null. Callers
     * can test token first.
     */
    public static AzdoEntraTokenResult granted(AzdoEntraTokenDto token) {
        return new AzdoEntraTokenResult(token, false, null);
    }

    public static AzdoEntraTokenResult failed(boolean rejected, String httpStatus) {
        return new AzdoEntraTokenResult(null, rejected, httpStatus);
    }
}
