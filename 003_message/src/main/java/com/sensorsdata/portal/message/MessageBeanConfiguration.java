/*
 * Wires the messaging module into the bean container. configure resolves shared beans from the
 * provider, builds one gRPC client and one MessageHub over it, then feeds that hub to both the
 * producer chain and the consumer chain. The consumer chain also opens a ZooKeeper Curator client
 * used for leader election. The public factory methods each build one object and are called in
 * dependency order by the two private gen methods. configure returns the client, producer and
 * consumer beans, but not the hub itself.
 */
package com.sensorsdata.portal.message;

import com.sensorsdata.airline.guidance.zookeeper.GuidanceZookeeper;
import com.sensorsdata.airline.guidance.zookeeper.GuidanceZookeeperFactory;
import com.sensorsdata.portal.common.component.bean.BeanConfiguration;
import com.sensorsdata.portal.common.component.bean.BeanProvider;
import com.sensorsdata.portal.common.component.env.EnvInfoProvider;
import com.sensorsdata.portal.common.component.env.ModuleInfoBean;
import com.sensorsdata.portal.common.component.grpc.stub.GrpcStubContext;
import com.sensorsdata.portal.message.client.MessageHubGrpcClient;
import com.sensorsdata.portal.message.consumer.DefaultMessageConsumerFactory;
import com.sensorsdata.portal.message.consumer.MessageConsumerFactory;
import com.sensorsdata.portal.message.consumer.MessageConsumerManager;
import com.sensorsdata.portal.message.consumer.elector.ConsumerLeaderElectorFactory;
import com.sensorsdata.portal.message.consumer.elector.ZkBasedLeaderElectorFactory;
import com.sensorsdata.portal.message.producer.DefaultMessageProducerFactory;
import com.sensorsdata.portal.message.producer.MessageProducer;
import com.sensorsdata.portal.message.producer.MessageProducerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;

public class MessageBeanConfiguration implements BeanConfiguration {

  public MessageHubGrpcClient messageHubGrpcClient(GrpcStubContext grpcStubContext) {
    return new MessageHubGrpcClient(grpcStubContext);
  }

  public MessageHub grpcBasedMessageHub(MessageHubGrpcClient grpcClient) {
    return new GrpcBasedMessageHub(grpcClient);
  }

  public MessageProducerFactory defaultMessageProducerFactory(MessageHub messageHub,
      EnvInfoProvider envInfoProvider) {
    return new DefaultMessageProducerFactory(messageHub, envInfoProvider);
  }

  /**
   * The base name is "default" when the module has no product, otherwise the product in brackets;
   * for example, product "x" gives "default[x]". The name then goes through the factory's
   * defaultClientName before the producer is created.
   */
  public MessageProducer defaultMessageProducer(MessageProducerFactory producerFactory,
      ModuleInfoBean moduleInfoBean) {
    String product = moduleInfoBean.getProduct();
    String baseName = product == null ? "default" : String.format("default[%s]", product);
    return producerFactory.newProducer(producerFactory.defaultClientName(baseName));
  }

  public CuratorFramework curatorFramework() {
    GuidanceZookeeper guidanceZookeeper = GuidanceZookeeperFactory.create();
    return guidanceZookeeper.create();
  }

  public ConsumerLeaderElectorFactory consumerLeaderElectorFactory(CuratorFramework client) {
    // Election nodes are placed under the fixed ZooKeeper root path "/sbp".
    return new ZkBasedLeaderElectorFactory(client, "/sbp");
  }

  public MessageConsumerFactory defaultMessageConsumerFactory(MessageHub messageHub,
      ConsumerLeaderElectorFactory electorFactory) {
    return new DefaultMessageConsumerFactory(messageHub, electorFactory);
  }

  public MessageConsumerManager messageConsumerManager(
      MessageConsumerFactory consumerFactory) {
    return new MessageConsumerManager(consumerFactory);
  }

  @Override
  public List<BeanDesc<?>> configure(BeanProvider beanProvider) {
    GrpcStubContext grpcStubContext = beanProvider.getBean(GrpcStubContext.class);
    MessageHubGrpcClient messageHubGrpcClient = messageHubGrpcClient(grpcStubContext);
    // This single hub is passed to both chains, so producers and consumers share the same gRPC
    // client and organization scoping.
    MessageHub messageHub = grpcBasedMessageHub(messageHubGrpcClient);

    List<BeanDesc<?>> producerBeans = genProducerConfiguration(beanProvider, messageHub);
    List<BeanDesc<?>> consumerBeans = genConsumerConfiguration(messageHub);

    // The client bean goes first, followed by the producer factory and producer, then the Curator
    // client, consumer factory and consumer manager.
    List<BeanDesc<?>> result = new ArrayList<>();
    result.add(BeanDesc.of(messageHubGrpcClient));
    result.addAll(producerBeans);
    result.addAll(consumerBeans);

    return result;
  }

  private List<BeanDesc<?>> genProducerConfiguration(BeanProvider beanProvider,
      MessageHub messageHub) {
    // Module and environment info are read from the provider; the product from module info shapes
    // the default producer's name.
    ModuleInfoBean moduleInfoBean = beanProvider.getBean(ModuleInfoBean.class);
    EnvInfoProvider envInfoProvider = beanProvider.getBean(EnvInfoProvider.class);
    MessageProducerFactory messageProducerFactory = defaultMessageProducerFactory(messageHub,
        envInfoProvider);
    MessageProducer messageProducer =
        defaultMessageProducer(messageProducerFactory, moduleInfoBean);

    return Arrays.asList(
        BeanDesc.of(messageProducerFactory),
        BeanDesc.of(messageProducer)
    );
  }

  private List<BeanDesc<?>> genConsumerConfiguration(MessageHub messageHub) {
    // The Curator client is created during configure and registered as a bean, so the container
    // holds it alongside the consumers that depend on it through the elector factory.
    CuratorFramework curatorFramework = curatorFramework();
    ConsumerLeaderElectorFactory consumerLeaderElectorFactory = consumerLeaderElectorFactory(
        curatorFramework);
    MessageConsumerFactory messageConsumerFactory = defaultMessageConsumerFactory(
        messageHub,
        consumerLeaderElectorFactory);
    MessageConsumerManager messageConsumerManager = messageConsumerManager(messageConsumerFactory);

    return Arrays.asList(
        BeanDesc.of(curatorFramework),
        BeanDesc.of(messageConsumerFactory),
        BeanDesc.of(messageConsumerManager)
    );
  }

}
