/*
 * Supplies environments from the stored environment records, dropping those named in an ignore
 * list that is read once from configuration in the constructor. getAll loads every record through
 * the data service and filters it, while getByEnvIdentifier queries by environment id. Both
 * convert records to Environment objects with the same four fields.
 */
package com.valsanor.bolt.dal.db.sql;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnvironmentsProviderImpl implements EnvironmentsProvider {
    private static final String BOLT_IGNORED_ENV_IDS_KEY = "bolt.ignored.env.ids";
    private static final String BOLT_IGNORED_ENV_IDS_ENV_KEY = "MEND_IGNORED_ENV_IDS";

    private BoltDataService boltDataService;

    private Set<String> envIdsToIgnore;

    public EnvironmentsProviderImpl(IocContainer ioc) {
        boltDataService = ioc.get(BoltDataService.class);
        ConfigurationMgr configMgr = ioc.get(ConfigurationMgr.class);
        String val = configMgr.getString(BOLT_IGNORED_ENV_IDS_KEY, null, BOLT_IGNORED_ENV_IDS_ENV_KEY);

        // envs to ignore list, separated by ';'
        envIdsToIgnore = new HashSet<>();
        if(StringUtils.isNotBlankOrWhitespace(val)) {
            // Entries are split on ';' without trimming: "a;b" ignores a and b, while "a; b"
            // stores " b" with its space, which never matches an id without that space.
            Collections.addAll(envIdsToIgnore, val.split(";"));
        }
    }

    @Override
    public List<Environment> getAll() {
        List<Environment> environments = new ArrayList<>();
        List<WssEnvProperties> wssEnvsProperties = boltDataService.getAll(WssEnvProperties.class);

        if(wssEnvsProperties != null) {
            for (WssEnvProperties wssEnv : wssEnvsProperties) {
                String envId = wssEnv.getEnvironmentId();
                // don't add _ environments, deleted environments and ignored environments
                if(!envId.endsWith("_") && !envId.toUpperCase().contains("DELETED") && !envIdsToIgnore.contains(envId)) {
                    Environment environment = map(wssEnv);
                    environments.add(environment);
                }
            }
        }

        return environments;
    }

    @Override
    public Environment getByEnvIdentifier(String envIdentifier) {
        // The identifier is quoted as a SQL literal because getEntitiesByField passes the value
        // through unquoted.
        List<WssEnvProperties> envProperties = boltDataService.getEntitiesByField("environmentId",
                boltDataService.valueAsString(envIdentifier), WssEnvProperties.class);

        if(envProperties != null && !envProperties.isEmpty()) {
            // Only the first match is used. Only the ignore list is checked here, not the
            // underscore and DELETED rules that getAll applies.
            WssEnvProperties wssEnv = envProperties.get(0);
            if(envIdsToIgnore.contains(wssEnv.getEnvironmentId())) {
                return null;
            }
            return map(wssEnv);
        }

        return null;
    }

    @Override
    public boolean shouldIgnoreEnv(String envIdentifier) {
        return envIdsToIgnore.contains(envIdentifier);
    }

    private Environment map(WssEnvProperties wssEnv) {
        // Copies the record's id, environment id, URL and access token, in that constructor order.
        return new Environment(wssEnv.getId(), wssEnv.getEnvironmentId(), wssEnv.getEnvironmentUrl(),
                wssEnv.getWssAccessToken());
    }
}
