/*
 * Builds a User from JSON that either wraps the user in a "user" object or holds its fields
 * directly. It returns null when the node is null or carries neither an id nor an email.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.utils.StringUtils;

public class UserMapper extends BaseModelMapper {

    @Override
    public User getModel(JsonNode jsonNode) {
        User user = null;
        if (jsonNode != null) {
            JsonNode userNode = jsonNode.get("user");
            // The wrapped form is checked first; without it the whole node is treated as the user.
            if (userNode != null) {
                user = mapUser(userNode);
            } else {
                user = mapUser(jsonNode);
            }
        }

        return user;
    }

    private User mapUser(JsonNode node) {
        User user = null;
        if (node != null) {
            String id = getNodeString(node, "id");
            String email = getNodeString(node, "email");
            // Either field passing the isNotBlank check is enough, so a user with only an email is
            // still built.
            if (StringUtils.isNotBlank(id) || StringUtils.isNotBlank(email)) {
                user = new User();
                user.setId(id);
                String name = getNodeString(node, "name");
                user.setName(name);
                JsonNode userKeys = node.get("userKeys");
                if (userKeys != null) {
                    for (final JsonNode userKey : userKeys) {
                        // textValue gives null for a non-text element, so such an entry adds null
                        // to the keys.
                        user.getUserKeys().add(userKey.textValue());
                    }
                }
                user.setEmail(email);
            }
        }
        return user;
    }
}
