/*
 * Response for internal group calls, built like CRUDGroupsResponse but over InternalGroupATO and
 * InternalUserATO. Every constructor delegates to the message-only one, then each two-argument
 * constructor fills exactly one of group, user or users.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;

public class InternalGroupsResponse extends ApiResponse {

    private InternalGroupATO group;
    private Collection<InternalUserATO> users;
    /**
     * Only setGroups fills this field. No constructor sets it, and toString leaves it out.
     */
    private Collection<InternalGroupATO> groups;
    /**
     * This one field backs both the owner accessors and the user accessors.
     */
    private InternalUserATO user;

    public InternalGroupsResponse(String message) {
        setMessage(message);
    }

    public InternalGroupsResponse(String message, InternalGroupATO group) {
        this(message);
        this.group = group;
    }

    public InternalGroupsResponse(String message, InternalUserATO user) {
        this(message);
        this.user = user;
    }

    public InternalGroupsResponse(String message, Collection<InternalUserATO> users) {
        this(message);
        this.users = users;
    }

    /**
     * Shows the group's name, or null when there is no group, then users. A null users value
     * prints as null through string concatenation.
     */
    @Override
    public String toString() {
        return "group: " + (group != null ? group.getName() : null) + "\n users: " + users;
    }

    public InternalGroupATO getGroup() {
        return group;
    }

    public void setGroup(InternalGroupATO group) {
        this.group = group;
    }

    public InternalUserATO getOwner() {
        return user;
    }

    public void setOwner(InternalUserATO user) {
        this.user = user;
    }

    public Collection<InternalUserATO> getUsers() {
        return users;
    }

    public void setUsers(Collection<InternalUserATO> users) {
        this.users = users;
    }

    public Collection<InternalGroupATO> getGroups() {
        return groups;
    }

    public void setGroups(Collection<InternalGroupATO> groups) {
        this.groups = groups;
    }

    public InternalUserATO getUser() {
        return user;
    }

    public void setUser(InternalUserATO user) {
        this.user = user;
    }
}
