/*
 * Declares user management for an organisation addressed by wsOrgUuid and wsOrgType: lookups, key
 * retrieval, creation of regular, default and service users, role and permission queries,
 * membership changes and attribute removal, plus two login calls. Every method takes a LogContext,
 * and all except loginCoreV2 and loginMC also take the org uuid and type.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.Map;

public interface UserService {


    User getUser(LogContext logContext, String wsOrgUuid, String wsOrgType, String userUuid);

    /**
     * getUserKeys is overloaded: this form takes a user uuid, the next takes an already-loaded
     * User.
     */
    String getUserKeys(LogContext logContext, String wsOrgUuid, String wsOrgType, String userUuid);

    String getUserKeys(LogContext logContext, String wsOrgUuid, String wsOrgType, User user);

    /**
     * Membership changes report their outcome as a boolean; the org form takes a productUuid and a
     * scopeType flag, while the group form takes an ssoGroup name instead.
     */
    boolean addUserToOrg(LogContext logContext, String wsOrgUuid, String wsOrgType, String user, String productUuid, String userRole, boolean scopeType) ;

    boolean addUserToGroup(LogContext logContext, String wsOrgUuid, String wsOrgType, String user, String ssoGroup, String userRole) ;

    User createServiceUser(LogContext logContext, String wsOrgUuid, String wsOrgType, String extInstallId, String extOrgId, String origOrgToken) ;

    User createWsUser(LogContext logContext, String wsOrgUuid, String wsOrgType, String userName, String userEmail, String userFistName,
                      String userLastName);

    User createDefaultWsUser(LogContext logContext, String wsOrgUuid, String wsOrgType) ;

    /**
     * Three lookups return a single User, keyed by SCM install id, original org token or SCM user
     * id.
     */
    User getUserByScmInstallId(LogContext logContext, String wsOrgUuid, String wsOrgType, String scmInstallId);

    User getUserByOrigOrgToken(LogContext logContext, String wsOrgUuid, String wsOrgType, String orgApiToken);

    User getUserByScmUserId(LogContext logContext, String wsOrgUuid, String wsOrgType, String scmUserId);

    String getUserKeysByScmInstallId(LogContext logContext, String wsOrgUuid, String wsOrgType, String scmInstallId);

    /**
     * Takes one user name alongside the list of users to delete, plus the same scopeType flag as
     * addUserToOrg.
     */
    void deleteOrgUsers(LogContext logContext, String wsOrgUuid, String wsOrgType, String user, List<User> users, boolean scopeType);

    List<User> getAllUsers(LogContext logContext, String wsOrgUuid, String wsOrgType, String userName);

    String regenerateServiceUserKey(LogContext logContext, String wsOrgUuid, String wsOrgType, String userName, String orgToken) ;

    List<String> getUserRoles(LogContext logContext, String wsOrgUuid, String wsOrgType, String userName, String userRole);

    List<String> getUserPermissions(LogContext logContext, String wsOrgUuid, String wsOrgType, String userName, String permissionsStr);

    String getDefaultWsUserKeys(LogContext logContext, String wsOrgUuid, String wsOrgType, String wsDefaultUserName);

    void deleteUserSpecificAttribute(LogContext logContext, String wsOrgUuid, String wsOrgType, String targetUserUuid, Map<EntityAttributeType, String> attribute);

    String loginCoreV2(LogContext logContext, String wsUserKey, String username, String password);

    String loginMC(LogContext logContext, String wsUserKey, String orgUuid);

}
