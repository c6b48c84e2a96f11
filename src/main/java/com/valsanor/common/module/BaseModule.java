/*
 * Lifecycle base for modules: start() launches runModule() on a new thread named after the
 * subclass. Calling start() twice runs two copies at once.
 */
package com.valsanor.common.module;

/**
 * Base of every module. AppRunner calls init() on each module, then start(), later stop().
 * start() returns at once: runModule() (which may block, e.g. a server join or a polling loop)
 * runs on a thread of its own. The modules tell the ModuleHandler themselves when they run and
 * when they stop.
 */
public abstract class BaseModule {

    protected ModuleHandler moduleHandler;

    public BaseModule(ModuleHandler moduleHandler) {
        this.moduleHandler = moduleHandler;
    }

    public abstract void init();

    protected abstract void runModule();

    public abstract void stop();

    public void start() {
        // A new thread is a daemon only if the calling thread is, so a blocking runModule()
        // normally keeps the JVM alive until it returns.
        Thread thread = new Thread(this::runModule, getClass().getSimpleName());
        thread.start();
    }
}
