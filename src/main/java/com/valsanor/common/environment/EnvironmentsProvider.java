package com.valsanor.common.environment;

import java.util.List;

/**
 * Extend this as interface to define different structure of environment manager.
 */
public interface EnvironmentsProvider {
    /**
     * Get a list of all environment in the system.
     *
     * @return a list of all environment data.
     */
    List<Environment> getAll();

    /**
     * Get environment based on identification string.
     *
     * @param envIdentifier String which contains information of the environment and account. It can be the envDisplayString
     *                      or envName as part of the environment information.
     * @return environment if exist with the right identification string, null otherwise.
     */
    Environment getByEnvIdentifier(String envIdentifier);

    /**
     * Check if environment exist in the ignore environment list
     *
     * @param envName Environment name of the environment to check.
     * @return true in case the environment exist in the ignore environment list.
     */
    boolean shouldIgnoreEnv(String envName);
}
