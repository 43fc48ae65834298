/*
 * Spring bean whose only job is to hand the ApplicationContext and BeanFactory it receives through
 * Spring's Aware callbacks to ApplicationContextProvider's static fields. Until Spring creates
 * this bean and calls both setters, ApplicationContextProvider.getBean returns null.
 */
package com.dorrizo.jira.plugins.jjupin.utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public final class ApplicationContextProviderInjector implements ApplicationContextAware, BeanFactoryAware {

    public ApplicationContextProviderInjector() {
        ApplicationContextProvider.LOG.debug("Initializing ApplicationContextProviderInjector");
    }

    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        ApplicationContextProvider.LOG.debug("Context set on the accessor");

        ApplicationContextProvider.setApplicationContext(ctx);
    }

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        ApplicationContextProvider.LOG.debug("Bean factory set on the accessor");

        ApplicationContextProvider.setBeanFactory(beanFactory);
    }
}
