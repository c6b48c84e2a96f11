/*
 * Looks users up on a remote service, fetches or creates their user keys, creates ordinary,
 * default and service users, manages org and group membership, deletes users, and logs in for
 * session tokens, all through the inherited wsConnector. Most public methods make one or more
 * connector calls and turn an empty or failed result into a logged error plus a null or false
 * return. Key lookups chain: an email is resolved to a User by getUser, then getUserKeys(User)
 * turns that user's id into a key, creating one when none exists. Attribute names come from
 * EntityAttributeType resolved against scmType, so the methods that write an attribute and those
 * that search on it must resolve it the same way.
 */
package com.valsanor.bolt.ws.service;

import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.ws.connector.response.MergeConfidenceLoginResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class WsUserServiceImpl extends WsServiceBase implements UserService {

   /**
    * Passed both when reading a user's keys and when creating one in getUserKeys(User) and
    * createNewUser, so both calls use the same description.
    */
   public static final String USER_KEY_DESCRIPTION = "Bolt-4-GH key";
   /**
    * Used both to split the integrator email and to join the service user email back together.
    */
   private static final String AT_SIGN = "@";

   public WsUserServiceImpl(IocContainer ioc) {
      super(ioc);
   }

   @Override
   public User getUser(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail) {
      User user = wsConnector.getUser(logContext, wssUrl, wssAccessToken, wsAdminEmail);
      if (user == null || StringUtils.isBlank(user.getId())) {
         logger.error(logContext, "Unable to get user id by email: " + wsAdminEmail + " mendUrl: " +
                 wssUrl + " Token: " + wssAccessToken.substring(0, 5));
      }
      return user;
   }

   @Override
   public String getUserKeys(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail) {
      String userKey = null;
      User user = getUser(logContext, wssUrl, wssAccessToken, wsAdminEmail);
      if (user == null || StringUtils.isBlank(user.getId())) {
         logger.error(logContext, "Unable to get user keys user is null " + wsAdminEmail);
      } else {
         userKey = getUserKeys(logContext, wssUrl, wssAccessToken, user);
         if (StringUtils.isBlank(userKey)) {
            logger.error(logContext, "Unable to get user keys: " + wsAdminEmail + " mendUrl: " +
                    wssUrl + " Token: " + wssAccessToken.substring(0, 5) + " userId: " + user.getId());
         }
      }
      return userKey;
   }

   @Override
   public String getDefaultWsUserKeys(LogContext logContext, String wssUrl, String userKey, String defaultWsUserEmail) {
      String defaultUserKey = null;
      User user = getUser(logContext, wssUrl, userKey, defaultWsUserEmail);
      if (user == null || StringUtils.isBlank(user.getId())) {
         logger.warn(logContext, "Unable to get Default user keys user is null " + defaultWsUserEmail);
      } else {
         defaultUserKey = getUserKeys(logContext, wssUrl, userKey, user);
         if (StringUtils.isBlank(defaultUserKey)) {
            logger.warn(logContext, "Unable to get Default user keys: " + defaultWsUserEmail + " mendUrl: " +
                    wssUrl + " Token: " + userKey.substring(0, 5) + " userId: " + user.getId());
         }
      }
      return defaultUserKey;
   }


   @Override
   public void deleteUserSpecificAttribute(LogContext logContext, String wssUrl, String userKey, String userId,
                                           Map<EntityAttributeType, String> attributes) {
      for (Map.Entry<EntityAttributeType, String> attribute : attributes.entrySet()) {
         wsConnector.deleteEntityAttributeByKeyValue(logContext, wssUrl, userKey, User.class, userId,
                 attribute.getKey(), attribute.getValue());
      }
   }

   @Override
   public boolean addUserToOrg(LogContext logContext, String wssUrl, String userKey, String orgToken, String userEmail, String inviterEmail, boolean isAdmin) {
      boolean success = wsConnector.inviteUser(logContext, wssUrl, userKey, orgToken, userEmail, inviterEmail);
      if (!success) {
         logger.error(logContext, "Failed to add user to org. User email: " + userEmail);
      } else if (isAdmin) {
         success = wsConnector.addUserToGroup(logContext, wssUrl, userKey, orgToken, userEmail, "admins");
         if (!success) {
            logger.error(logContext, "Failed to add new user to 'admins' group. User email: " + userEmail);
         }
      }
      return success;
   }

   @Override
   public boolean addUserToGroup(LogContext logContext, String wssUrl, String userKey, String orgToken, String userEmail, String groupName) {
      boolean success = wsConnector.addUserToGroup(logContext, wssUrl, userKey, orgToken, userEmail, groupName);
      if (!success) {
         logger.error(logContext, "Failed to add new user to group. User email: " + userEmail + ", group name: " + groupName);
      }
      return success;
   }



   @Override
   public User createServiceUser(LogContext logContext, String wssUrl, String wssAccessToken, String orgToken, String userName, String integratorEmail) {
      String serviceUserEmail = getServiceUserEmail(userName, integratorEmail);
      String integratorUserKey = getUserKeys(logContext, wssUrl, wssAccessToken, integratorEmail);
      if (StringUtils.isBlank(integratorUserKey)) {
         logger.error(logContext, "Failed fo create service user: " + serviceUserEmail);
         return null;
      }
      // An existing user with this email is reused rather than created again; after a successful
      // create the user is fetched again, since the connector create returns only a flag.
      User user = getUser(logContext, wssUrl, integratorUserKey, serviceUserEmail);
      if (user == null || StringUtils.isBlank(user.getId())) {
         boolean success = wsConnector.createServiceUser(logContext, wssUrl, integratorUserKey, orgToken, userName);
         if (success) {
            user = getUser(logContext, wssUrl, integratorUserKey, serviceUserEmail);
         }
      } else {
         logger.info(logContext, "Found existing service user by email: " + serviceUserEmail);
      }

      if (user != null && StringUtils.isNotBlank(user.getId())) {
         // Written with the access token rather than the integrator key; the stored org token is
         // what getUserByOrigOrgToken later searches on. Failures here and in the group add are
         // only logged, and the user is still returned.
         EntityAttribute entityAttribute = wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(),
                 EntityAttributeType.ORIG_ORG_TOKEN.getScmType(scmType), orgToken);
         if (entityAttribute == null || entityAttribute.getAttributeKey() == null) {
            logger.error(logContext, "Failed to add entity attribute to user: " + serviceUserEmail);
         }
         boolean success = wsConnector.addUserToGroup(logContext, wssUrl, integratorUserKey, orgToken, serviceUserEmail, "admins");
         if (!success) {
            logger.error(logContext, "Failed to add service user to 'admins' group. User email: " + serviceUserEmail);
         }
      } else {
         logger.error(logContext, "Failed fo create service user: " + serviceUserEmail);
      }
      return user;
   }

   @Override
   public User createWsUser(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail, String wsAdminName, String ghUserId, String ghInstallationId) {
      User user = createNewUser (logContext,  wssUrl, wssAccessToken, wsAdminEmail, wsAdminName);
      if (user != null && user.getId() != null) {
         if(StringUtils.isNotBlank(ghUserId)) {
            wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.USER_ID.getScmType(scmType), ghUserId);
         }
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.INSTALLATION_ID.getScmType(scmType), ghInstallationId);
      }
      return user;
   }

   @Override
   public User createDefaultWsUser(LogContext logContext, String wssUrl, String wssAccessToken) {
      User user = createNewUser (logContext,  wssUrl, wssAccessToken, defaultWsAdminEmail, defaultWsAdminEmail);
      if (user != null && user.getId() != null) {
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.BOLT_DEFAULT_ORG, defaultWsOrgName);
      }
      return user;
   }

   @Override
   public void deleteOrgUsers(LogContext logContext, String wssUrl, String adminUserKey, String userKey, List<User> users, boolean isExistingAccount) {
      for (User user : users) {
         if (StringUtils.isNotBlank(user.getId())) {
            wsConnector.deleteAllEntityAttributes(logContext, wssUrl, adminUserKey, User.class, user.getId());
         }
      }
      if (!isExistingAccount) {
         for (User user : users) {
            wsConnector.deleteUser(logContext, wssUrl, adminUserKey, user.getEmail());
         }
      }
   }

   @Override
   public List<User> getAllUsers(LogContext logContext, String wssUrl, String userKey, String orgToken) {
      return wsConnector.getAllUsers(logContext, wssUrl, userKey, orgToken);
   }

   @Override
   public User getUserByScmInstallId(LogContext logContext, String wssUrl, String wssAccessToken, String scmInstallId) {
      User user = null;
      List<User> users = wsConnector.getEntitiesByAttribute(
              logContext, wssUrl, wssAccessToken, User.class,  EntityAttributeType.INSTALLATION_ID.getScmType(scmType), scmInstallId);
      if (users != null && users.size() == 1) {
         user = users.get(0);
      } else {
         logger.error(logContext, "Unable to get user using InstallId: " + scmInstallId + " mendUrl: " +
                 wssUrl + " Token: " + wssAccessToken.substring(0, 5));
      }
      return user;
   }

   @Override
   public User getUserByOrigOrgToken(LogContext logContext, String wssUrl, String wssAccessToken, String origOrgToken) {
      User user = null;
      List<User> users = wsConnector.getEntitiesByAttribute(
              logContext, wssUrl, wssAccessToken, User.class,  EntityAttributeType.ORIG_ORG_TOKEN.getScmType(scmType), origOrgToken);
      // Unlike the install id and SCM user id lookups, any non-empty result is accepted and its
      // first element returned, so duplicate matches do not fail.
      if (users != null && !users.isEmpty()) {
         user = users.get(0);
      } else {
         logger.error(logContext, "Unable to get user using origOrgToken: " + origOrgToken + " mendUrl: " +
                 wssUrl + " Token: " + wssAccessToken.substring(0, 5));
      }
      return user;
   }

   @Override
   public User getUserByScmUserId(LogContext logContext, String wssUrl, String wssAccessToken, String scmUserId) {
      User user = null;
      List<User> users = wsConnector.getEntitiesByAttribute(
              logContext, wssUrl, wssAccessToken, User.class,  EntityAttributeType.USER_ID.getScmType(scmType), scmUserId);
      if (users != null && users.size() == 1) {
         user = users.get(0);
      } else {
         logger.error(logContext, "Unable to get user using ScmUserId: " + scmUserId + " mendUrl: " +
                 wssUrl + " Token: " + wssAccessToken.substring(0, 5));
      }
      return user;
   }

   @Override
   public String getUserKeysByScmInstallId(LogContext logContext, String wssUrl, String wssAccessToken, String scmInstallId) {
      String userKey = null;
      User user = getUserByScmInstallId(logContext, wssUrl, wssAccessToken, scmInstallId);
      if (user == null|| StringUtils.isBlank(user.getId())) {
         logger.error(logContext, "Unable to get user key using InstallId: " + scmInstallId + " mendUrl: " +
                 wssUrl + " Token: " + wssAccessToken.substring(0, 5));
      } else {
         userKey = getUserKeys(logContext, wssUrl, wssAccessToken, user);
      }
      return userKey;
   }

   @Override
   public String getUserKeys(LogContext logContext, String wssUrl, String wssAccessToken, User user) {
      String userKey = null;
      String userId = user.getId();
      String userEmail = user.getEmail();
      user = wsConnector.getUserKeys(logContext, wssUrl, wssAccessToken, userId, USER_KEY_DESCRIPTION);
      if (user.getUserKeys().isEmpty()) {
         user = wsConnector.createUserKey(logContext, wssUrl, wssAccessToken, userEmail, USER_KEY_DESCRIPTION);
      }
      userKey = user.getUserKeys().iterator().next();
      return userKey;
   }

   @Override
   public String loginCoreV2(LogContext logContext, String wssUrl, String userEmail, String userKey) {
      Api2ResponseWrapper<MendSessionDto> response = wsConnector.loginCoreV2(logContext, wssUrl, userEmail, userKey);
      if(response != null && response.getRetVal() != null) {
         return response.getRetVal().getJwtToken();
      }
      logger.error(logContext, "Failed to login to Core API 2.0 - empty response");
      return null;
   }

   @Override
   public String loginMC(LogContext logContext, String mcUrl, String coreJwt) {
      MergeConfidenceLoginResponse response = wsConnector.loginMergeConfidence(logContext, mcUrl, coreJwt);
      if(response == null){
         logger.error(logContext, "Failed to login to MC - empty response");
         return null;
      }
      return  response.getToken();
   }

   /**
    * Creates a user only when the lookup returns null, so a user found with a blank id comes back
    * unchanged. On creation, the result of createUserWithoutOrg is replaced by the user returned
    * from createUserKey, and that user is returned.
    */
   private User createNewUser(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail, String wsAdminName) {
      User user = getUser(logContext, wssUrl, wssAccessToken, wsAdminEmail);
      if (user == null) {
         user = wsConnector.createUserWithoutOrg(logContext, wssUrl, wssAccessToken, wsAdminEmail, wsAdminName, true, false, false);
         user = wsConnector.createUserKey(logContext, wssUrl, wssAccessToken, wsAdminEmail, USER_KEY_DESCRIPTION);
      }
      return user;
   }


   private String getServiceUserEmail(String userName, String userKeyEmail) {
      String[] split = userKeyEmail.split(AT_SIGN);
      String inviterUserEmailDomain = split[1];
      return userName + AT_SIGN + inviterUserEmailDomain;
   }

}
