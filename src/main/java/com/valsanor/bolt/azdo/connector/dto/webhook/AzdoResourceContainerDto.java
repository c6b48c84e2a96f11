/*
 * Groups the collection, account and project references a webhook payload carries, all of the same
 * resource type; it only stores what it is given, so any of them may be null.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook;

public class AzdoResourceContainerDto {
    private AzdoResourceDto collection;
    private AzdoResourceDto account;
    private AzdoResourceDto project;

    public AzdoResourceDto getCollection() {
        return collection;
    }

    public void setCollection(AzdoResourceDto collection) {
        this.collection = collection;
    }

    public AzdoResourceDto getAccount() {
        return account;
    }

    public void setAccount(AzdoResourceDto account) {
        this.account = account;
    }

    public AzdoResourceDto getProject() {
        return project;
    }

    public void setProject(AzdoResourceDto project) {
        this.project = project;
    }
}
