/*
 * Declares user lookup, creation, group and org membership, key retrieval, deletion and login
 * operations. Every method except loginMC takes wsEnvId right after the LogContext, and most are
 * further scoped by wsOrgToken.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.Map;

public interface UserService {

    User getUser(LogContext logContext, String wsEnvId, String wsOrgToken, String userName);

    /**
     * Identifies the user by org token and name; the overload below instead takes a User object,
     * such as one returned by getUser, plus a user key.
     */
    String getUserKeys(LogContext logContext, String wsEnvId, String wsOrgToken, String userName);

    String getUserKeys(LogContext logContext, String wsEnvId, String wsUserKey, User wsUser);

    boolean addUserToOrg(LogContext logContext, String wsEnvId, String wsOrgToken, String wsUserKey, String wsUserName, String wsUserEmail, boolean inviteExternalUser);

    boolean addUserToGroup(LogContext logContext, String wsEnvId, String wsOrgToken, String wsUnprivilegedNewUserKey, String wsUserName, String wsGroupName);

    User createServiceUser(LogContext logContext, String wsEnvId, String wsOrgToken, String email, String password, String userName);

    User createWsUser(LogContext logContext, String wsEnvId, String wsOrgToken, String wsUserGroup, String wsUserName, String wsUnprivilegedNewUserMail, String wsUnprivilegedNewUserPassword);

    User createDefaultWsUser(LogContext logContext, String wsEnvId, String wsOrgToken);

    User getUserByScmInstallId(LogContext logContext, String wsEnvId, String wsOrgToken, String installationId);

    User getUserByOrigOrgToken(LogContext logContext, String wsEnvId, String wsOrgToken, String origOrgToken);

    User getUserByScmUserId(LogContext logContext, String wsEnvId, String wsOrgToken, String email);

    String getUserKeysByScmInstallId(LogContext logContext, String wsEnvId, String wsOrgToken, String installationId);

    /**
     * The trailing installationId argument is a boolean flag, and both a product token and an org
     * token are passed.
     */
    void deleteOrgUsers(LogContext logContext, String wsEnvId, String wsProductToken, String wsOrgToken, List<User> deletedUsers, boolean installationId);

    /**
     * Takes no org token or user key; the set of users is chosen by scmInstallId and azDoOrgId.
     */
    List<User> getAllUsers(LogContext logContext, String wsEnvId, String scmInstallId, String azDoOrgId);

    String getDefaultWsUserKeys(LogContext logContext, String wsEnvId, String wsUserKey, String wsProjectToken);

    void deleteUserSpecificAttribute(LogContext logContext, String wsEnvId, String wsOrgToken, String wsUserKey, Map<EntityAttributeType, String> scoped);

    String loginCoreV2(LogContext logContext, String wsEnvId, String wsUserName, String wsUserKey);

    /**
     * Unlike loginCoreV2, takes no wsEnvId and identifies the user by email rather than by user
     * name; both return a String.
     */
    String loginMC(LogContext logContext, String wsUserEmail, String wsUserKey);

}
