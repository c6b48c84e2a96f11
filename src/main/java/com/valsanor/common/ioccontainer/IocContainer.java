/*
 * Holds the most recently constructed container in a static field, and getInstance returns null
 * until a subclass is instantiated.
 */
package com.valsanor.common.ioccontainer;

public abstract class IocContainer {
    public static IocContainer iocContainer = null;

    public IocContainer() {
        iocContainer = this;
    }

    public abstract <T> T get(Class<T> clazz);

    public abstract <T> T get(String beanName);

    public static IocContainer getInstance() {
        return iocContainer;

    }
}
