/*
 * Provides the user service on top of the connector: it finds users by email or by entity
 * attributes, gets or creates their user keys, creates regular, default and service users, manages
 * group membership, attributes and deletion, and exchanges credentials for login tokens. Most
 * methods are thin wrappers that log on failure and return null or false instead of throwing. Key
 * lookups take two steps: first find the user, then call getUserKeys(User), which creates a key
 * labelled with USER_KEY_DESCRIPTION when none exists.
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
     * The same description is used to find existing keys and to label newly created ones, so a key
     * created here is found again by later lookups.
     */
    public static final String USER_KEY_DESCRIPTION = "Bolt-4-GH key";
    private static final String AT_SIGN = "@";

    public WsUserServiceImpl(IocContainer iocContainer) {
        super(iocContainer);
    }

    /**
     * Returns the connector's result unchanged even when it is null or has a blank id; those cases
     * are only logged, so callers must check the id themselves.
     */
    @Override
    public User getUser(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail) {
        User user = wsConnector.getUser(logContext, wssUrl, wssAccessToken, wsAdminEmail);
        if (user == null || StringUtils.isBlank(user.getId())) {
            logger.error(logContext, "Unable to get user id by email: " + wsAdminEmail + " mendUrl: " + wssUrl + " Token: " + wssAccessToken.substring(0, 5));
        }

        return user;
    }

    /**
     * Finds the user by email, then fetches or creates a key for it; returns null when no user
     * with an id is found or when the key comes back blank.
     */
    @Override
    public String getUserKeys(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail) {
        String userKey = null;

        // look up the user by email
        User user = getUser(logContext, wssUrl, wssAccessToken, wsAdminEmail);

        if (user != null && StringUtils.isNotBlank(user.getId())) {
            userKey = getUserKeys(logContext, wssUrl, wssAccessToken, user);
            if (StringUtils.isBlank(userKey)) {
                logger.error(logContext, "Unable to get user keys: " + wsAdminEmail + " mendUrl: " + wssUrl + " Token: " + wssAccessToken.substring(0, 5) + " userId: " + user.getId());
            }
        } else {
            logger.error(logContext, "Unable to get user keys user is null " + wsAdminEmail);
        }

        return userKey;
    }

    /**
     * Same two-step flow as getUserKeys by email, but the given userKey is passed as the access
     * token, and failures are logged as warnings rather than errors before returning null.
     */
    @Override
    public String getDefaultWsUserKeys(LogContext logContext, String wssUrl, String userKey, String defaultWsUserEmail) {
        String defaultUserKey = null;

        User user = getUser(logContext, wssUrl, userKey, defaultWsUserEmail);

        if (user != null && StringUtils.isNotBlank(user.getId())) {
            defaultUserKey = getUserKeys(logContext, wssUrl, userKey, user);
            if (StringUtils.isBlank(defaultUserKey)) {
                logger.warn(logContext, "Unable to get Default user keys: " + defaultWsUserEmail + " mendUrl: " + wssUrl + " Token: " + userKey.substring(0, 5) + " userId: " + user.getId());
            }
        } else {
            logger.warn(logContext, "Unable to get Default user keys user is null " + defaultWsUserEmail);
        }

        return defaultUserKey;
    }

    /**
     * Makes one connector delete per map entry, matching each attribute by both key and value; an
     * empty map makes no calls.
     */
    @Override
    public void deleteUserSpecificAttribute(LogContext logContext, String wssUrl, String userKey, String userId, Map<EntityAttributeType, String> attributes) {
        for (Map.Entry<EntityAttributeType, String> attribute : attributes.entrySet()) {
            wsConnector.deleteEntityAttributeByKeyValue(logContext, wssUrl, userKey, User.class, userId, attribute.getKey(), attribute.getValue());
        }
    }

    /**
     * The admin promotion runs only after a successful invite. The returned flag reflects the last
     * step that ran: false if the invite failed, otherwise the result of the admins group add when
     * isAdmin is set.
     */
    @Override
    public boolean addUserToOrg(LogContext logContext, String wssUrl, String userKey, String orgToken, String userEmail, String inviterEmail, boolean isAdmin) {
        // send invite to user
        boolean success = wsConnector.inviteUser(logContext, wssUrl, userKey, orgToken, userEmail, inviterEmail);

        if (!success) {
            logger.error(logContext, "Failed to add user to org. User email: " + userEmail);
        } else if (isAdmin) {
            // promote user to admin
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

    /**
     * Derives the service user's email from the integrator's domain and gets the integrator's key.
     * It then looks up the service user with that key, creating and re-reading it if absent, tags
     * it with the origin organization token and adds it to admins. Returns null when the
     * integrator key cannot be obtained; attribute and group failures are only logged, and the
     * user is still returned.
     */
    @Override
    public User createServiceUser(LogContext logContext, String wssUrl, String wssAccessToken, String orgToken, String userName, String integratorEmail) {
        String serviceUserEmail = getServiceUserEmail(userName, integratorEmail);

        String integratorUserKey = getUserKeys(logContext, wssUrl, wssAccessToken, integratorEmail);
        if (StringUtils.isBlank(integratorUserKey)) {
            logger.error(logContext, "Failed fo create service user: " + serviceUserEmail);
            return null;
        }
        User user = getUser(logContext, wssUrl, integratorUserKey, serviceUserEmail);

        if (user == null || StringUtils.isBlank(user.getId())) {
            //Add service user to the org
            boolean success = wsConnector.createServiceUser(logContext, wssUrl, integratorUserKey, orgToken, userName);
            if (success) {
                user = getUser(logContext, wssUrl, integratorUserKey, serviceUserEmail);
            }
        } else {
            logger.info(logContext, "Found existing service user by email: " + serviceUserEmail);
        }

        if (user != null && StringUtils.isNotBlank(user.getId())) {
            // Unlike the calls around it, this attribute is written with the caller's access token
            // rather than the integrator key; getUserByOrigOrgToken searches by this tag.
            EntityAttribute entityAttribute = wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.ORIG_ORG_TOKEN.getScmType(scmType), orgToken);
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

    /**
     * Creates or reuses the user by email, then tags it: with the SCM user id only when one is
     * given, and with the installation id always. getUserByScmUserId and getUserByScmInstallId
     * search by these tags.
     */
    @Override
    public User createWsUser(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail, String wsAdminName, String ghUserId, String ghInstallationId) {
        User user = createNewUser(logContext, wssUrl, wssAccessToken, wsAdminEmail, wsAdminName);

        if (user != null && user.getId() != null) {
            if (StringUtils.isNotBlank(ghUserId)) {
                wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.USER_ID.getScmType(scmType), ghUserId);
            }
            wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.INSTALLATION_ID.getScmType(scmType), ghInstallationId);
        }

        return user;
    }

    /**
     * Uses the configured default admin email as both the email and the display name, then marks
     * the user with the default organization name; this attribute type is passed directly, without
     * the getScmType mapping used for the other attribute types.
     */
    @Override
    public User createDefaultWsUser(LogContext logContext, String wssUrl, String wssAccessToken) {
        User user = createNewUser(logContext, wssUrl, wssAccessToken, defaultWsAdminEmail, defaultWsAdminEmail);

        if (user != null && user.getId() != null) {
            wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, User.class, user.getId(), EntityAttributeType.BOLT_DEFAULT_ORG, defaultWsOrgName);
        }

        return user;
    }

    /**
     * Attributes are removed first, for every user with a non-blank id. Users are deleted by email
     * only when isExistingAccount is false, so an existing account keeps its users but loses their
     * attributes.
     */
    @Override
    public void deleteOrgUsers(LogContext logContext, String wssUrl, String adminUserKey, String userKey, List<User> users, boolean isExistingAccount) {
        // remove all entity attributes of the users
        for (User user : users) {
            if (StringUtils.isNotBlank(user.getId())) {
                wsConnector.deleteAllEntityAttributes(logContext, wssUrl, adminUserKey, User.class, user.getId());
            }
        }

        if (!isExistingAccount) {
            // delete all the users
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
    public List<String> getUserRoles(LogContext logContext, String wssUrl, String userEmail, String userKey, String orgToken) {
        return wsConnector.getUserRoles(logContext, wssUrl, userEmail, userKey, orgToken);
    }

    @Override
    public List<String> getUserPermissions(LogContext logContext, String wssUrl, String userEmail, String userKey, String orgToken) {
        return wsConnector.getUserPermissions(logContext, wssUrl, userEmail, userKey, orgToken);
    }

    @Override
    public String regenerateServiceUserKey(LogContext logContext, String wssUrl, String callerUserKey, String orgToken, String serviceUserKey) {
        return wsConnector.regenerateUserKey(logContext, wssUrl, callerUserKey, orgToken, serviceUserKey);
    }

    /**
     * Succeeds only when exactly one user carries the installation id; zero matches and several
     * matches both give null and an error log.
     */
    @Override
    public User getUserByScmInstallId(LogContext logContext, String wssUrl, String wssAccessToken, String scmInstallId) {
        User user = null;

        List<User> users = wsConnector.getEntitiesByAttribute(logContext, wssUrl, wssAccessToken, User.class, EntityAttributeType.INSTALLATION_ID.getScmType(scmType), scmInstallId);
        if (users != null && users.size() == 1) {
            user = users.get(0);
        } else {
            logger.error(logContext, "Unable to get user using InstallId: " + scmInstallId + " mendUrl: " + wssUrl + " Token: " + wssAccessToken.substring(0, 5));
        }

        return user;
    }

    /**
     * Unlike the lookups by install id and by SCM user id, this accepts any non-empty match list
     * and returns its first user.
     */
    @Override
    public User getUserByOrigOrgToken(LogContext logContext, String wssUrl, String wssAccessToken, String origOrgToken) {
        User user = null;

        List<User> users = wsConnector.getEntitiesByAttribute(logContext, wssUrl, wssAccessToken, User.class, EntityAttributeType.ORIG_ORG_TOKEN.getScmType(scmType), origOrgToken);
        if (users != null && !users.isEmpty()) {
            user = users.get(0);
        } else {
            logger.error(logContext, "Unable to get user using origOrgToken: " + origOrgToken + " mendUrl: " + wssUrl + " Token: " + wssAccessToken.substring(0, 5));
        }

        return user;
    }

    /**
     * Same exactly-one rule as getUserByScmInstallId: two users with the same SCM user id yield
     * null.
     */
    @Override
    public User getUserByScmUserId(LogContext logContext, String wssUrl, String wssAccessToken, String scmUserId) {
        User user = null;

        List<User> users = wsConnector.getEntitiesByAttribute(logContext, wssUrl, wssAccessToken, User.class, EntityAttributeType.USER_ID.getScmType(scmType), scmUserId);
        if (users != null && users.size() == 1) {
            user = users.get(0);
        } else {
            logger.error(logContext, "Unable to get user using ScmUserId: " + scmUserId + " mendUrl: " + wssUrl + " Token: " + wssAccessToken.substring(0, 5));
        }

        return user;
    }

    /**
     * Two-step variant keyed by installation id instead of email; unlike the email variant, it
     * does not log when the key itself comes back blank.
     */
    @Override
    public String getUserKeysByScmInstallId(LogContext logContext, String wssUrl, String wssAccessToken, String scmInstallId) {
        String userKey = null;

        // look up the user by its SCM installation id
        User user = getUserByScmInstallId(logContext, wssUrl, wssAccessToken, scmInstallId);

        if (user != null && StringUtils.isNotBlank(user.getId())) {
            userKey = getUserKeys(logContext, wssUrl, wssAccessToken, user);
        } else {
            logger.error(logContext, "Unable to get user key using InstallId: " + scmInstallId + " mendUrl: " + wssUrl + " Token: " + wssAccessToken.substring(0, 5));
        }

        return userKey;
    }

    /**
     * Id and email are read before the variable is reassigned, because the variable is then
     * replaced by the connector's result. Keys are looked up by USER_KEY_DESCRIPTION. When none
     * exist, one is created by email, and the method returns the first key that the collection's
     * iterator yields.
     */
    @Override
    public String getUserKeys(LogContext logContext, String wssUrl, String wssAccessToken, User user) {
        String userKey;
        String userId = user.getId();
        String userEmail = user.getEmail();
        user = wsConnector.getUserKeys(logContext, wssUrl, wssAccessToken, userId, USER_KEY_DESCRIPTION);
        if (user.getUserKeys().isEmpty()) {
            user = wsConnector.createUserKey(logContext, wssUrl, wssAccessToken, userEmail, USER_KEY_DESCRIPTION);
        }

        userKey = user.getUserKeys().iterator().next();
        return userKey;
    }

    /**
     * Exchanges an email and a user key for a JWT; returns null when the response or its return
     * value is missing.
     */
    @Override
    public String loginCoreV2(LogContext logContext, String wssUrl, String userEmail, String userKey) {
        Api2ResponseWrapper<MendSessionDto> response = wsConnector.loginCoreV2(logContext, wssUrl, userEmail, userKey);
        if (response != null && response.getRetVal() != null) {
            return response.getRetVal().getJwtToken();
        } else {
            logger.error(logContext, "Failed to login to Core API 2.0 - empty response");
            return null;
        }
    }

    /**
     * Exchanges the Core JWT for an MC token; a null response gives null, otherwise the response's
     * token is returned unchanged.
     */
    @Override
    public String loginMC(LogContext logContext, String mcUrl, String coreJwt) {
        MergeConfidenceLoginResponse response = wsConnector.loginMergeConfidence(logContext, mcUrl, coreJwt);
        if (response == null) {
            logger.error(logContext, "Failed to login to MC - empty response");
            return null;
        } else {
            return response.getToken();
        }
    }

    /**
     * Returns the existing user whenever the email lookup gives a non-null result, even one with a
     * blank id. Otherwise it creates the user without an organization and returns the User from
     * the key-creation call, so the result comes from that second connector call.
     */
    private User createNewUser(LogContext logContext, String wssUrl, String wssAccessToken, String wsAdminEmail, String wsAdminName) {
        // search if the user already exists
        User user = getUser(logContext, wssUrl, wssAccessToken, wsAdminEmail);

        // create the user and a user key for it
        if (user == null) {
            user = wsConnector.createUserWithoutOrg(logContext, wssUrl, wssAccessToken, wsAdminEmail, wsAdminName, true, false, false);
            user = wsConnector.createUserKey(logContext, wssUrl, wssAccessToken, wsAdminEmail, USER_KEY_DESCRIPTION);
        }

        return user;
    }

    /**
     * Builds the service user's email from userName and the segment after the first at sign of the
     * given email, normally its domain; an email of the form name at domain.io yields userName at
     * domain.io.
     */
    private String getServiceUserEmail(String userName, String userKeyEmail) {
        String[] split = userKeyEmail.split(AT_SIGN);
        String inviterUserEmailDomain = split[1];
        return userName + AT_SIGN + inviterUserEmailDomain;
    }
}
