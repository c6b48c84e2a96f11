/*
 * Response carrying a message plus one payload. Each constructor first sets the message through
 * the inherited setter and then fills one of group, user or users. The groups field is filled only
 * by its setter.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Collection;

public class CRUDGroupsResponse extends ApiResponse {

	private GroupATO group;
	private Collection<UserATO> users;
	private Collection<GroupATO> groups;
	private UserATO user;
	
	public CRUDGroupsResponse(String message) {
		setMessage(message);
	}
	
	public CRUDGroupsResponse(String message, GroupATO group) {
		this(message);
		this.group = group;
	}
	
	public CRUDGroupsResponse(String message, UserATO user) {
		this(message);
		this.user = user;
	}
	
	public CRUDGroupsResponse(String message, Collection<UserATO> users) {
		this(message);
		this.users = users;
	}

	/**
	 * Prints only the group's name, or null when there is no group, followed by the users
	 * collection. The user and groups fields are left out.
	 */
	@Override
	public String toString() {
		return "group: " + (group != null ? group.getName() : null) + "\n users: " + users;
	}

	public GroupATO getGroup() {
		return group;
	}

	public void setGroup(GroupATO group) {
		this.group = group;
	}

	/**
	 * getOwner/setOwner and getUser/setUser read and write the same user field.
	 */
	public UserATO getOwner() {
		return user;
	}

	public void setOwner(UserATO user) {
		this.user = user;
	}

	public Collection<UserATO> getUsers() {
		return users;
	}

	public void setUsers(Collection<UserATO> users) {
		this.users = users;
	}

	public Collection<GroupATO> getGroups() {
		return groups;
	}

	public void setGroups(Collection<GroupATO> groups) {
		this.groups = groups;
	}

	public UserATO getUser() {
		return user;
	}

	public void setUser(UserATO user) {
		this.user = user;
	}
}
