package com.sensorsdata.portal.message.consumer.elector;

import org.apache.curator.framework.CuratorFramework;

/**
 * Elector factory whose electors work under one ZooKeeper path.
 */
public class ZkBasedLeaderElectorFactory implements ConsumerLeaderElectorFactory {

  private final CuratorFramework client;

  private final String path;

  public ZkBasedLeaderElectorFactory(CuratorFramework client, String path) {
    this.client = client;
    this.path = path;
  }
}
