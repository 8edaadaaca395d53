package com.sensorsdata.portal.common.component.bean;

/**
 * The application's bean context, as the configurations and ApplicationContextUtils see it.
 */
public interface BeanProvider {

    <T> T getBean(Class<T> type);
}
