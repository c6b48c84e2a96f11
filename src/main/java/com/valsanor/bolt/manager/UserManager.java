/*
 * Fetches a WS user key, either for the default organization by user email or by SCM installation
 * id. It logs an error when the key is blank and returns it unchanged either way.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.service.UserService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

public class UserManager {

    private String defaultWsAdminEmail;
    protected UserService wsUserService;
    protected Logger logger;

    public UserManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(UserManager.class);
        this.wsUserService = ioc.get(UserService.class);
    }

    /**
     * isDefaultOrg selects the lookup, and the other identifier is ignored. A null or blank result
     * is logged and still returned, so callers must check it.
     */
    public String getUserKey(LogContext logContext, String wssUrl, String adminUserKey, String ghInstallationId, String userEmail, boolean isDefaultOrg){
        String userKey = null;
        if(isDefaultOrg){
            userKey = wsUserService.getDefaultWsUserKeys(logContext, wssUrl, adminUserKey, userEmail);
        }else{
            userKey = wsUserService.getUserKeysByScmInstallId(logContext, wssUrl, adminUserKey, ghInstallationId);
        }

        if (StringUtils.isBlank(userKey)) {
            if(isDefaultOrg){
                logger.error(logContext, "Unable to get userKey for default user  ");
            } else {
                logger.error(logContext, "Unable to get userKey for user installation id  " + ghInstallationId);

            }
        }
        return userKey;
    }

}
