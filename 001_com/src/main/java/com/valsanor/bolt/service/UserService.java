/*
 * Declares user operations against a WS service at the given wsUrl. They fetch users and their
 * keys, add users to organizations and groups, and create service, regular and default users. They
 * also look users up by SCM installation, original org token or SCM user id, list and delete org
 * users, read their roles, remove user attributes and run two login calls. Most methods take the
 * target URL and an app, org or user token after the log context.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.Map;

public interface UserService {

    // get active user
    User getUser(LogContext context,
                 String wsUrl,
                 String appToken,
                 String userKey);

    // get committers
    String getUserKeys(LogContext context,
                       String wsUrl,
                       String orgToken,
                       String file);

    /**
     * Overload of getUserKeys that identifies the user by a User object instead of the String file
     * argument of the variant above.
     */
    String getUserKeys(LogContext context,
                       String wsUrl,
                       String orgToken,
                       User user);

    // add user to organization
    boolean addUserToOrg(LogContext context,
                         String wsUrl,
                         String orgToken,
                         String originalOrgToken,
                         String userEmail,
                         String roleName,
                         boolean isUserWsAdmin);

    // add user to group
    boolean addUserToGroup(LogContext context,
                           String wsUrl,
                           String orgToken,
                           String userEmail,
                           String group,
                           String role);

    // create service user for organization
    User createServiceUser(LogContext context,
                           String wsUrl,
                           String orgToken,
                           String originalOrgToken,
                           String providedUserId,
                           String joinCode);

    // create user for organization
    User createWsUser(LogContext context,
                      String wsUrl,
                      String orgToken,
                      String scmType,
                      String scmInstallationId,
                      String providedUserId,
                      String joinCode);

    // create default user
    User createDefaultWsUser(LogContext context,
                             String wsUrl,
                             String userKey);

    /**
     * Looks up a user by SCM installation id with an app token. getUserKeysByScmInstallId below
     * takes the same arguments but returns keys as a String.
     */
    User getUserByScmInstallId(LogContext context,
                               String wsUrl,
                               String appToken,
                               String scmInstallationId);

    /**
     * Same lookup shape as getUserByScmInstallId, but keyed by an original org token.
     */
    User getUserByOrigOrgToken(LogContext context,
                               String wsUrl,
                               String appToken,
                               String origOrgToken);
    // get user by Scm User Id
    User getUserByScmUserId(LogContext context,
                               String wsUrl,
                               String appToken,
                               String scmUserId);

    /**
     * Key counterpart of getUserByScmInstallId: it takes identical parameters and returns a String
     * instead of a User.
     */
    String getUserKeysByScmInstallId(LogContext context,
                                     String wsUrl,
                                     String appToken,
                                     String scmInstallationId);

    // delete all org users
    void deleteOrgUsers(LogContext context,
                        String wsUrl,
                        String appToken,
                        String orgToken,
                        List<User> usersToDelete,
                        boolean deleteOldAgent);

    // get all active users
    List<User> getAllUsers(LogContext context,
                           String wsUrl,
                           String appToken,
                           String orgToken);

    // get user roles
    List<String> getUserRoles(LogContext context,
                              String wsUrl,
                              String appToken,
                              String orgToken,
                              String userEmail);

    // get default user token
    String getDefaultWsUserKeys(LogContext context,
                                String wsUrl,
                                String appToken,
                                String orgToken);

    /*
     * deletes user wise attributes based on the specified tmpKeys
     */
    void deleteUserSpecificAttribute(LogContext context,
                                     String wsUrl,
                                     String userKey,
                                     String orgToken,
                                     Map<EntityAttributeType, String> tmpKeys);

    /**
     * Takes a user key and a password to check. It returns a String rather than a boolean, so the
     * outcome is carried in that string.
     */
    String loginCoreV2(LogContext context,
                       String wsUrl,
                       String userKey,
                       String passwordToCheck);
    /**
     * Unlike loginCoreV2, takes no user key, only the URL and the password to check.
     */
    String loginMC(LogContext context,
                       String wsUrl,
                       String passwordToCheck);
}
