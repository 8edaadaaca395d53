package com.sensorsdata.portal.common.component.env;

/**
 * The module of the application; product may be null.
 */
public class ModuleInfoBean {

    private final String product;

    public ModuleInfoBean(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }
}
