/*
 * Maps a group response to a Group and accepts either a wrapper holding a "group" object or the
 * group object itself. mapGroup copies id, name and description as text. It maps each element of
 * "users" through WsMapperFactory as a User and skips null results. A null input gives null.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Group;
import com.valsanor.bolt.model.ws.User;

public class GroupMapper extends BaseModelMapper {

	@Override
	public Group getModel(JsonNode jsonNode) {

		Group group = null;
		if (jsonNode != null) {
			// group can be one of two different input types - plain group or group with
			// user object
			JsonNode groupNode = jsonNode.get("group");
			// When "group" exists, fields beside it in the wrapper are not read.
			if (groupNode != null) {
				group = mapGroup(groupNode);
			} else {
				// Read as direct group object
				group = mapGroup(jsonNode);
			}

		}

		return group;
	}

	private Group mapGroup(JsonNode groupNode) {

		String id = getNodeString(groupNode, "id");
		String name = getNodeString(groupNode, "name");
		String description = getNodeString(groupNode, "description");
		Group group = new Group();
		group.setId(id);
		group.setName(name);
		group.setDescription(description);

		JsonNode usersNode = groupNode.get("users");
		if (usersNode != null) {
			for (JsonNode userNode : usersNode) {
				User user = WsMapperFactory.getModel(userNode.toString(), User.class);
				if (user != null) {
					group.getUsers().add(user);
				}
			}
		}

		return group;
	}
}
