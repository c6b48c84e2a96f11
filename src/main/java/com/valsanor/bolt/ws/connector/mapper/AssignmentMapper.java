/*
 * Builds an Assignment from the "groupRoles" and "userRoles" objects, each keyed by role name. For
 * each supported role, the array under that name is mapped element by element through
 * WsMapperFactory as a Group or a User. Null results are dropped, and a role's list is stored only
 * if it is non-empty. A null input gives null, and role keys other than USER and ADMIN are
 * ignored.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.Group;
import com.valsanor.bolt.model.ws.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssignmentMapper extends BaseModelMapper {

	// Supported roles
	private static final List<String> roles = Arrays.asList(new String[] { "USER", "ADMIN" });

	@Override
	public Assignment getModel(JsonNode jsonNode) {

		Assignment assignment = null;

		if (jsonNode != null) {
			assignment = new Assignment();

			// Map roles based on the group

			JsonNode groupRolesNode = jsonNode.get("groupRoles");

			if (groupRolesNode != null) {
				for (String role : roles) {
					JsonNode roleNode = groupRolesNode.get(role);
					if (roleNode != null) {
						List<Group> groups = new ArrayList<>();
						for (JsonNode groupNode : roleNode) {
							Group group = WsMapperFactory.getModel(groupNode.toString(), Group.class);
							if (group != null) {
								groups.add(group);
							}
						}
						if (!groups.isEmpty()) {
							assignment.getGroupRoles().put(role, groups);
						}
					}
				}
			}

			// Map special roles for the user himself

			JsonNode userRolesNode = jsonNode.get("userRoles");

			if (userRolesNode != null) {
				for (String role : roles) {
					JsonNode roleNode = userRolesNode.get(role);
					if (roleNode != null) {
						List<User> users = new ArrayList<>();
						for (JsonNode userNode : roleNode) {
							User user = WsMapperFactory.getModel(userNode.toString(), User.class);
							if (user != null) {
								users.add(user);
							}
						}
						if (!users.isEmpty()) {
							assignment.getUserRoles().put(role, users);
						}
					}
				}
			}

		}

		return assignment;
	}
}
