package com.sensorsdata.portal.common.util;

import com.sensorsdata.portal.common.component.bean.BeanProvider;

/**
 * Reads beans from the context that the application hands in at start.
 */
public final class ApplicationContextUtils {

    private static volatile BeanProvider applicationContext;

    private ApplicationContextUtils() {
    }

    public static void setApplicationContext(BeanProvider context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
