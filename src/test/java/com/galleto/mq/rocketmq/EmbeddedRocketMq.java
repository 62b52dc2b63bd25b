package com.galleto.mq.rocketmq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The real RocketMQ 3.2.6 name server and broker, started once per JVM on loopback with their
 * files in a temporary folder.
 */
public final class EmbeddedRocketMq {

	private static NamesrvController namesrv;
	private static BrokerController broker;
	private static String namesrvAddr;

	private EmbeddedRocketMq() {
	}

	/**
	 * Starts the name server and broker on first call and returns the name server address.
	 */
	public static synchronized String namesrvAddr() throws Exception {
		// Later calls reuse the running servers. Being synchronized, concurrent first calls still
		// start only one pair.
		if (null != namesrvAddr) {
			return namesrvAddr;
		}
		// the broker reports its topics only to a name server of its own version
		System.setProperty("rocketmq.remoting.version", Integer.toString(MQVersion.CurrentVersion));
		// A fresh folder on each start, so the broker begins with an empty store.
		File home = Files.createTempDirectory("rocketmq").toFile();

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(new File(home, "kvConfig.json").getPath());
		NettyServerConfig namesrvServerConfig = new NettyServerConfig();
		namesrvServerConfig.setListenPort(freePort());
		namesrv = new NamesrvController(namesrvConfig, namesrvServerConfig);
		namesrv.initialize();
		namesrv.start();
		String addr = "127.0.0.1:" + namesrvServerConfig.getListenPort();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerName("broker-a");
		// The broker registers these addresses with the name server, so clients are sent to
		// loopback.
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setNamesrvAddr(addr);
		NettyServerConfig brokerServerConfig = new NettyServerConfig();
		brokerServerConfig.setListenPort(freePort());
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		// The HA listener binds a port too; a free one avoids clashing with its fixed default.
		storeConfig.setHaListenPort(freePort());
		storeConfig.setStorePathRootDir(home.getPath());
		storeConfig.setStorePathCommitLog(new File(home, "commitlog").getPath());
		// 16 * 1024 * 1024 = 16,777,216 bytes per commit log file, far below the store's 1 GiB
		// default, so the temporary folder stays small.
		storeConfig.setMapedFileSizeCommitLog(16 * 1024 * 1024);
		// short retry delays, so a message consumed with ReconsumeLater comes back within seconds
		storeConfig.setMessageDelayLevel("1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s");
		broker = new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), storeConfig);
		// Returns false when the store or its config fails to load; stop here rather than start a
		// broken broker.
		if (!broker.initialize()) {
			throw new IllegalStateException("broker did not initialize");
		}
		broker.start();

		// once the default topic has a route, a first send to a new topic creates it
		for (int i = 0; i < 300; i++) {
			TopicRouteData route = namesrv.getRouteInfoManager().pickupTopicRouteData(MixAll.DEFAULT_TOPIC);
			if (null != route && !route.getQueueDatas().isEmpty()) {
				// Set only once the route is seen, so no caller gets an address before sends can
				// be routed.
				namesrvAddr = addr;
				return namesrvAddr;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("broker did not register " + MixAll.DEFAULT_TOPIC);
	}

	public static synchronized void shutdown() {
		// Does nothing when nothing was started. The broker stops before the name server it
		// reports to.
		if (null != broker) {
			broker.shutdown();
			namesrv.shutdown();
		}
	}

	/** A producer on this server, set up as Spring does, and started. */
	static RocketMqSpringProducer startedProducer() throws Exception {
		RocketMqSpringProducer producer = new RocketMqSpringProducer();
		producer.setNamesrvAddr(namesrvAddr());
		producer.afterPropertiesSet();
		producer.start();
		return producer;
	}

	/** A consumer of this server in the given group; the caller sets the rest, then afterPropertiesSet. */
	static RocketMqSpringPushConsumer consumer(String group) throws Exception {
		RocketMqSpringPushConsumer consumer = new RocketMqSpringPushConsumer();
		consumer.setNamesrvAddr(namesrvAddr());
		// A null group is passed through; afterPropertiesSet refuses it, and a test relies on
		// that.
		consumer.setConsumerGroup(group);
		return consumer;
	}

	/** A topic (or group) name of its own for each test. */
	static String unique(String name) {
		// Letters, digits and '_' only, e.g. "g_123456789", so the result is still a valid topic
		// or group name.
		return name + "_" + System.nanoTime();
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port, which is read before the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
