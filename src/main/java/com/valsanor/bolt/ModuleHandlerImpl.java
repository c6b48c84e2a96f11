/*
 * Reacts to module lifecycle callbacks by printing a module's class name when it starts; stop
 * notifications are ignored.
 */
package com.valsanor.bolt;

import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;

public class ModuleHandlerImpl implements ModuleHandler {
    @Override
    public void moduleRunning(BaseModule module) {
        System.out.println(module.getClass().getName() + " started");
    }

    @Override
    public void moduleStopped(BaseModule module) {

    }
}
