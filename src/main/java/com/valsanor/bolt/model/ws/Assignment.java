/*
 * Holds two maps from a string key to lists of groups and of users; both start empty, and each
 * setter swaps in a whole map.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Assignment extends Model {
    private Map<String, List<Group>> groupRoles = new HashMap<>();
    private Map<String, List<User>> userRoles = new HashMap<>();

    public Map<String, List<Group>> getGroupRoles() {
        return groupRoles;
    }

    public void setGroupRoles(Map<String, List<Group>> groupRoles) {
        this.groupRoles = groupRoles;
    }

    public Map<String, List<User>> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(Map<String, List<User>> userRoles) {
        this.userRoles = userRoles;
    }
}
