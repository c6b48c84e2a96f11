/*
 * Reports whether the business unit mapping provider loaded: an initialization error fails the
 * check with that error's message, an empty mapping fails with its own message, and anything else
 * succeeds.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.service.BusinessUnitMappingProvider;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.Set;

public class BusinessUnitMappingFileCheck extends BaseCheck {
    private static final String CHECK_NAME = "Business Unit Mapping File";

    private BusinessUnitMappingProvider mappingProvider;

    public BusinessUnitMappingFileCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, BusinessUnitMappingFileCheck.class);
        this.mappingProvider = ioc.get(BusinessUnitMappingProvider.class);
    }

    @Override
    public Set<String> getDependsOn() {
        // No prerequisites are declared; null is returned rather than an empty set.
        return null;
    }

    @Override
    protected CheckResult performCheck(LogContext logContext) {
        // The error takes precedence, so an empty mapping is reported only when the provider holds
        // no initialization error.
        if (mappingProvider.getInitializationError() != null) {
            return new CheckResult(mappingProvider.getInitializationError());
        } else if (mappingProvider.isEmpty()) {
            return new CheckResult("The business unit mapping file is empty");
        }
        return new CheckResult();
    }

    @Override
    protected int getDefaultRetryCount() {
        // With one retry the check runs at most twice, 5 seconds apart.
        return 1;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 5;
    }

    @Override
    protected boolean shouldPreventControllerFromStartingDefault() {
        return true;
    }
}
