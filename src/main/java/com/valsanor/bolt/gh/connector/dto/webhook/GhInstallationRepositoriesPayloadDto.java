/*
 * Holds a payload about repositories added to or removed from an installation: the action, the
 * repository selection text, lists of added and removed repositories, the sender and the inherited
 * installation. The constructor creates both lists empty, and ActionTypes supplies the known
 * action texts through value() for comparison with the raw action String.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;

import java.util.ArrayList;
import java.util.List;

public class GhInstallationRepositoriesPayloadDto extends GhWebHookPayloadDto {

    private String action;

    /**
     * Plain text with no enum here limiting its values.
     */
    private String  repository_selection;

    private List<GhRepositoryDto> repositories_added;

    private List<GhRepositoryDto> repositories_removed;

    private GhAccountDto sender;

    /**
     * Both lists start empty, so if only one of them is set later the other still reads as an
     * empty list rather than null, unless a setter replaces it with null.
     */
    public GhInstallationRepositoriesPayloadDto() {
        this.repositories_added = new ArrayList<>();
        this.repositories_removed = new ArrayList<>();
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getRepository_selection() {
        return repository_selection;
    }

    public void setRepository_selection(String repository_selection) {
        this.repository_selection = repository_selection;
    }

    public List<GhRepositoryDto> getRepositories_added() {
        return repositories_added;
    }

    public void setRepositories_added(List<GhRepositoryDto> repositories_added) {
        this.repositories_added = repositories_added;
    }

    public List<GhRepositoryDto> getRepositories_removed() {
        return repositories_removed;
    }

    public void setRepositories_removed(List<GhRepositoryDto> repositories_removed) {
        this.repositories_removed = repositories_removed;
    }

    public GhAccountDto getSender() {
        return sender;
    }

    public void setSender(GhAccountDto sender) {
        this.sender = sender;
    }

    /**
     * Known actions for this payload; ADDED.value() gives "added" and REMOVED.value() gives
     * "removed".
     */
    public enum ActionTypes {
        ADDED("added"),
        REMOVED("removed");

        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value() {
            return action;
        }
    }
}
