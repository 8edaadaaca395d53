/*
 * A marker type for consumer factories that declares no methods.
 */
package com.sensorsdata.portal.message.consumer;

public interface MessageConsumerFactory {
}
