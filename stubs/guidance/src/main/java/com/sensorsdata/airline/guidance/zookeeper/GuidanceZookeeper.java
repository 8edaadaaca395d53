package com.sensorsdata.airline.guidance.zookeeper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Stand-in for the platform's guidance library, which no registry serves: creates started Curator
 * clients on one ZooKeeper address.
 */
public class GuidanceZookeeper {

    private final String connectString;

    public GuidanceZookeeper(String connectString) {
        this.connectString = connectString;
    }

    public CuratorFramework create() {
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        client.start();
        return client;
    }
}
