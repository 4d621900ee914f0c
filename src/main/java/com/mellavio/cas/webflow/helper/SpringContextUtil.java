package com.mellavio.cas.webflow.helper;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** Bean "springContext": keeps the application context for code that is not a bean. */
public class SpringContextUtil implements ApplicationContextAware {
	/**
	 * Static so code outside the container can reach it; null until the container has called the
	 * setter.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
