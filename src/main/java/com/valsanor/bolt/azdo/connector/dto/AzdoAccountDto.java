/*
 * Holds an account's id, name and uri as plain strings, each null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * An AZDO organization (collection) the member belongs to, as listed by the accounts API.
 */
public class AzdoAccountDto {
    /**
     * Kept as text with no format check, so any id string the answer carries is stored as given.
     */
    private String accountId;
    private String accountName;
    private String accountUri;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountUri() {
        return accountUri;
    }

    public void setAccountUri(String accountUri) {
        this.accountUri = accountUri;
    }
}
