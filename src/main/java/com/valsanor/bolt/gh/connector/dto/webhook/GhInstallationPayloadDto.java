/*
 * Holds an installation webhook payload: action, repositories and sending account, plus wsUsers
 * and removeInstallation, and the inherited installation. The constructor gives repositories an
 * empty list but leaves wsUsers and removeInstallation null, so null in those two means they were
 * never set. ActionTypes gives the known action texts through value().
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;

import java.util.ArrayList;
import java.util.List;

public class GhInstallationPayloadDto extends GhWebHookPayloadDto {

    private String action;

    private List<GhRepositoryDto> repositories;

    private GhAccountDto sender;

    private List<GhAccountDto> wsUsers;

    /**
     * Boxed Boolean with three states: null when never set, otherwise true or false.
     */
    private Boolean removeInstallation;

    /**
     * repositories starts as an empty list so reading it gives no null until a setter passes one;
     * setting wsUsers and removeInstallation to null matches Java's default and only makes it
     * explicit.
     */
    public GhInstallationPayloadDto() {
        this.repositories = new ArrayList<>();
        this.wsUsers = null;
        this.removeInstallation = null;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<GhRepositoryDto> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<GhRepositoryDto> repositories) {
        this.repositories = repositories;
    }

    public GhAccountDto getSender() {
        return sender;
    }

    public void setSender(GhAccountDto sender) {
        this.sender = sender;
    }

    public List<GhAccountDto> getWsUsers() {
        return wsUsers;
    }

    public void setWsUsers(List<GhAccountDto> wsUsers) {
        this.wsUsers = wsUsers;
    }

    /**
     * Known installation actions; value() returns the lowercase text, for example DELETED gives
     * "deleted".
     */
    public enum ActionTypes {
        CREATED("created"),
        DELETED("deleted");

        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value() {
            return action;
        }
    }

    public Boolean getRemoveInstallation() {
        return removeInstallation;
    }

    public void setRemoveInstallation(Boolean removeInstallation) {
        this.removeInstallation = removeInstallation;
    }
}
