/*
 * Adapts a Spring ApplicationContext to the IocContainer abstraction, looking beans up by type or
 * by name.
 */
package com.valsanor.common.imp.ioccontainer;

import com.valsanor.common.ioccontainer.IocContainer;

import org.springframework.context.ApplicationContext;

public class IocSpringContainerImp extends IocContainer {

	private ApplicationContext context = null;

	public IocSpringContainerImp(ApplicationContext context) {
		this.context = context;
	}

	/**
	 * Returns bean by class
	 */
	@Override
	public <T> T get(Class<T> tClass) {
		return this.context.getBean(tClass);
	}

	/**
	 * Returns bean by name
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String beanName) {
		// The cast is unchecked, so a bean of the wrong type fails with ClassCastException only
		// where the caller assigns the result.
		return (T) this.context.getBean(beanName);
	}
}
