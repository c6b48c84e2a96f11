/*
 * Callbacks that receive a BaseModule when it runs and when it stops.
 */
package com.valsanor.common.module;

public interface ModuleHandler {
    void moduleRunning(BaseModule baseModule);

    void moduleStopped(BaseModule baseModule);
}
