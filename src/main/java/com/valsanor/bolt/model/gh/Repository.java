/*
 * A repository record that webhook payloads and identifier builders read: names, URLs, the default
 * branch, the owner and parent accounts, visibility flags and metadata. It can be built empty,
 * from an id, or from an owner, a name and an id.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Repository extends Model {

    private String id;
    private String name;
    private String fullName;
    /**
     * The full name with the short form of the owner (e.g. a project key) where the SCM has one;
     * null otherwise.
     */
    private String fullNameWithShortAccount;
    private String cloneUrl;
    private String externalUrl;
    private String defaultBranch;
    private Account account;
    /**
     * The workspace or project that holds the owner, where the SCM has one.
     */
    private Account parent;
    /**
     * Lombok names the accessors of a boolean field that starts with "is" as isPrivate() and
     * setPrivate(...).
     */
    private boolean isPrivate;
    private boolean archived;
    /**
     * Null when the SCM did not say.
     */
    private Boolean issueTabOpen;
    /**
     * Null when the SCM did not say.
     */
    private Boolean fork;
    private Integer forksCount;
    private Integer size;
    private List<String> topics;
    private Map<String, String> customProperties;

    public Repository() {
    }

    public Repository(String id) {
        this.id = id;
    }

    /**
     * Builds a repository from its coordinates alone: the account carries only the owner name and
     * the full name is "owner/name".
     */
    public Repository(String ownerName, String name, String id) {
        // Example: owner "owner1" and name "repo1" give fullName "owner1/repo1"; every other field
        // stays unset.
        this.id = id;
        this.name = name;
        this.account = new Account();
        this.account.setName(ownerName);
        this.fullName = ownerName + "/" + name;
    }

    /**
     * Returns the wrapper, so callers must handle null; Lombok also generates getIssueTabOpen for
     * this field.
     */
    public Boolean isIssueTabOpen() {
        return issueTabOpen;
    }

    public Boolean isFork() {
        return fork;
    }
}
