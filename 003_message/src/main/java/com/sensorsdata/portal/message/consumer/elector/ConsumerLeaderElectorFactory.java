/*
 * A marker type for leader elector factories that declares no methods.
 */
package com.sensorsdata.portal.message.consumer.elector;

public interface ConsumerLeaderElectorFactory {
}
