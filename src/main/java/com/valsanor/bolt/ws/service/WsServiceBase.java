/*
 * Shared base for the web-service backed services. Its constructor takes the logger factory,
 * configuration manager and connector from the IoC container and reads the settings that
 * subclasses use. Subclasses depend on these protected fields being filled before any of their
 * methods run, since they call wsConnector and read scmType, scmPrefix and the default names
 * without null checks. Each setting falls back to its paired *_DEFAULT constant when the
 * configuration lacks the key.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.bolt.ws.connector.impl.WsConnectorImpl;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

public abstract class WsServiceBase {

    protected static final String BOLT_DEFAULT_WS_ADMIN_EMAIL = "bolt4gh.default.ws.admin.user";
    protected static final String BOLT_DEFAULT_WS_ADMIN_EMAIL_DEFAULT = "default.admin@mail.example";
    protected static final String BOLT_DEFAULT_WS_ORG_NAME = "bolt4gh.default.ws.bolt.org";
    protected static final String BOLT_DEFAULT_WS_ORG_NAME_DEFAULT = "boltDefaultOrg";
    protected static final String BOLT_DEFAULT_WS_PRODUCT_NAME = "bolt4gh.default.ws.bolt.product";
    /**
     * The default product name falls back to the same text as the default organization name.
     */
    protected static final String BOLT_DEFAULT_WS_PRODUCT_NAME_DEFAULT = "boltDefaultOrg";
    public static final String WS_PREFIX_NAME_SCM_ENTITIES_KEY = "ws.prefix.name.scm.entities";
    public static final String WS_PREFIX_NAME_SCM_ENTITIES_DEFAULT = "GH_";
    public static final String SOURCE_CONTROL_MANAGER_TYPE_KEY = "source.control.manager.type";
    public static final ScmType SOURCE_CONTROL_MANAGER_TYPE_DEFAULT = ScmType.GITHUB;
    public static final String BOLT_ENVIRONMENT_TYPE_KEY = "bolt.environment.type";
    public static final EnvironmentType BOLT_ENVIRONMENT_TYPE_DEFAULT = EnvironmentType.SAAS;

    protected WsConnector wsConnector;
    protected Logger logger;
    protected ScmType scmType;
    protected EnvironmentType boltEnvType;
    protected String scmPrefix;
    protected ConfigurationMgr config;
    protected String defaultWsAdminEmail;
    protected String defaultWsOrgName;
    protected String defaultWsProductName;

    public WsServiceBase(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(WsProjectServiceImpl.class);
        config = ioc.get(ConfigurationMgr.class);
        wsConnector = ioc.get(WsConnectorImpl.class);
        // Subclasses prepend scmPrefix to generated product names, as in getProductName.
        scmPrefix = config.getString(WS_PREFIX_NAME_SCM_ENTITIES_KEY, WS_PREFIX_NAME_SCM_ENTITIES_DEFAULT);
        defaultWsOrgName = config.getString(BOLT_DEFAULT_WS_ORG_NAME, BOLT_DEFAULT_WS_ORG_NAME_DEFAULT);    // Name of the default BOLT organization in WS
        defaultWsAdminEmail = config.getString(BOLT_DEFAULT_WS_ADMIN_EMAIL, BOLT_DEFAULT_WS_ADMIN_EMAIL_DEFAULT); // Default admin mail
        defaultWsProductName = config.getString(BOLT_DEFAULT_WS_PRODUCT_NAME, BOLT_DEFAULT_WS_PRODUCT_NAME_DEFAULT); // Name of default BOLT product in WS

        // The source-control and environment types are read as strings, defaulting to the toString
        // form of the default enum values, and are converted by each enum's getType lookup.
        String strScmType = config.getString(SOURCE_CONTROL_MANAGER_TYPE_KEY, SOURCE_CONTROL_MANAGER_TYPE_DEFAULT.toString());
        scmType = ScmType.getType(strScmType);
        String strEnvType = config.getString(BOLT_ENVIRONMENT_TYPE_KEY, BOLT_ENVIRONMENT_TYPE_DEFAULT.toString());
        boltEnvType = EnvironmentType.getType(strEnvType);
    }

}
