/*
 * Read-only request whose inherited requestType is fixed to the GET_PROJECT_REPOSITORIES value and
 * which adds the key of the project to look up.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Asks the plugin servlet for the integrated repositories of one project.
 */
@Getter
public class BbGetIntegratedProjectRepositories extends BbRequestType {

    private String projectKey;

    public BbGetIntegratedProjectRepositories(String projectKey) {
        super(RequestTypes.GET_PROJECT_REPOSITORIES.getValue());
        this.projectKey = projectKey;
    }
}
