/*
 * Enumerates request kinds, each paired with the string value that request classes pass to their
 * parent constructor as the type.
 */
package com.valsanor.bolt.bb.connector.dto.request;

public enum RequestTypes {
    CREATE_ISSUE("createIssue"),
    GET_ISSUES("getIssues"),
    GET_REPOSITORIES("getRepositories"),
    GET_PROJECTS("getProjects"),
    GET_PROJECT_REPOSITORIES("getProjectRepositories");

    private String value;

    RequestTypes(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
}
