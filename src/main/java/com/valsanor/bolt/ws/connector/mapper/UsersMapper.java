/*
 * Maps the "users" array into a list of User, sending each element through WsMapperFactory so that
 * UserMapper decides per entry whether a user exists. Entries with neither id nor email are
 * dropped.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.User;

import java.util.ArrayList;
import java.util.List;

public class UsersMapper extends BaseModelMapper {
    @Override
    public List<User> getModel(JsonNode jsonNode) {
        List<User> users = null;
        JsonNode usersNode = jsonNode.get("users");
        // A missing "users" key returns null rather than an empty list.
        if (usersNode != null) {
            users = new ArrayList<User>();
            for (JsonNode useNode : usersNode) {
                User user = WsMapperFactory.getModel(useNode.toString(), User.class);
                if (user != null) {
                    users.add(user);
                }
            }
        }

        return users;

    }
}
