package com.sensorsdata.airline.guidance.zookeeper;

/**
 * Stand-in for the platform's guidance library, which no registry serves: gives a GuidanceZookeeper
 * on the ZooKeeper address of the setting "guidance.zookeeper.address" (this machine by default).
 */
public final class GuidanceZookeeperFactory {

    private GuidanceZookeeperFactory() {
    }

    public static GuidanceZookeeper create() {
        return new GuidanceZookeeper(System.getProperty("guidance.zookeeper.address", "localhost:2181"));
    }
}
