/*
 * Static holder that lets code outside Spring fetch beans by name and type. getBean prefers the
 * application context, falls back to the bean factory, and returns null when neither has been
 * injected; both are set only through the package-private setters.
 */
package com.dorrizo.jira.plugins.jjupin.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * A convenient class that will provide some help on managing
 * a Spring context.
 */
public final class ApplicationContextProvider {
    /**
     * Package-private so that ApplicationContextProviderInjector can log through it.
     */
    static final Log LOG = LogFactory.getLog(ApplicationContextProvider.class);

    private static ApplicationContext context = null;
    private static BeanFactory beanFactory = null;

    private ApplicationContextProvider() {

    }

    public static <T> T getBean(String name, Class<T> clazz) {
        if (context != null) {
            return context.getBean(name, clazz);
        }

        if (beanFactory != null) {
            return beanFactory.getBean(name, clazz);
        }

        // Reached before the injector bean has run; callers must handle null.
        return null;
    }

    static void setBeanFactory(BeanFactory bf) {
        beanFactory = bf;
    }

    static void setApplicationContext(ApplicationContext ctx) {
        context = ctx;
    }
}
