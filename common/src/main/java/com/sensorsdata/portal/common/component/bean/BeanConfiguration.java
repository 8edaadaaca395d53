package com.sensorsdata.portal.common.component.bean;

import java.util.List;

/**
 * Builds a module's beans from the beans the application already provides.
 */
public interface BeanConfiguration {

    List<BeanDesc<?>> configure(BeanProvider beanProvider);

    /**
     * A bean that a configuration hands back to the application.
     */
    final class BeanDesc<T> {

        private final T bean;

        private BeanDesc(T bean) {
            this.bean = bean;
        }

        public static <T> BeanDesc<T> of(T bean) {
            return new BeanDesc<>(bean);
        }

        public T getBean() {
            return bean;
        }
    }
}
