/*
 * Exercises RocketMqSpringProducer against the embedded name server and broker: its start and
 * shutdown states, sending serialized objects and prepared messages, queue selectors and the text
 * of client errors. Each test takes a topic of its own from unique, so messages of other tests
 * never reach its consumers. Messages are sent first and read afterwards through receive, which
 * starts a consumer in a new group that collects into a Received queue.
 */
package com.galleto.mq.rocketmq;

import static com.galleto.mq.rocketmq.EmbeddedRocketMq.consumer;
import static com.galleto.mq.rocketmq.EmbeddedRocketMq.namesrvAddr;
import static com.galleto.mq.rocketmq.EmbeddedRocketMq.startedProducer;
import static com.galleto.mq.rocketmq.EmbeddedRocketMq.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.galleto.mq.Message;
import com.galleto.mq.MqClientException;
import com.galleto.mq.SendResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RocketMqSpringProducerTest {

	/**
	 * Three bytes, so a receiver can check that the body arrived whole by its length.
	 */
	private static final byte[] BODY = { 1, 2, 3 };

	/** Picks the last queue and keeps the arguments it was given. */
	static class LastQueueSelector implements MessageQueueSelector {
		/**
		 * Synchronized and volatile because the producer calls select while the test thread reads
		 * these fields afterwards.
		 */
		final List<Object> args = Collections.synchronizedList(new ArrayList<>());
		volatile MessageQueue picked;

		@Override
		public MessageQueue select(List<MessageQueue> mqs, com.alibaba.rocketmq.common.message.Message msg, Object arg) {
			args.add(arg);
			// With n queues this returns index n - 1, so the test can compare it with the queue in
			// the send result.
			picked = mqs.get(mqs.size() - 1);
			return picked;
		}
	}

	/** What a started consumer of a new group receives of this topic and tag. */
	private static Received receive(String topic, String tag) throws Exception {
		Received received = new Received();
		// A fresh group per call keeps this consumer from sharing queues or offsets with other
		// tests; the tests expect it to get messages sent before it started.
		RocketMqSpringPushConsumer consumer = consumer(unique("g"));
		consumer.afterPropertiesSet();
		consumer.subscribe(topic, tag, received);
		consumer.start();
		return received;
	}

	@Test
	public void lifecycleRefusesSendsOutsideRunning() throws Exception {
		String topic = unique("lifecycle");
		RocketMqSpringProducer producer = new RocketMqSpringProducer();
		producer.setNamesrvAddr(namesrvAddr());
		producer.afterPropertiesSet();
		MqClientException before = assertThrows(MqClientException.class, () -> producer.send(topic, "a", "k", "x"));
		// Before start, a send is expected to fail with this prefix in its message.
		assertTrue(before.getMessage(), before.getMessage().startsWith("You do not have start the producer"));

		producer.start();
		assertTrue(producer.isStarted());
		assertEquals(SendStatus.SEND_OK, producer.send(topic, "a", "k", "x").getSendStatus());
		producer.shutdown();
		assertTrue(producer.isClosed());
		MqClientException after = assertThrows(MqClientException.class, () -> producer.send(topic, "a", "k", "x"));
		assertTrue(after.getMessage(), after.getMessage().startsWith("Your producer has been shut down"));

		RocketMqSpringProducer failed = new RocketMqSpringProducer();
		failed.setNamesrvAddr(namesrvAddr());
		// The test expects start to fail with this group name, and later sends to be refused with
		// a message of their own.
		failed.setProducerGroupName("not a group");
		failed.afterPropertiesSet();
		assertThrows(MqClientException.class, failed::start);
		MqClientException refused = assertThrows(MqClientException.class, () -> failed.send(topic, "a", "k", "x"));
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("When you start your service throws an exception"));
	}

	@Test
	public void sendObjectSerializesItAndReportsWhereItWent() throws Exception {
		String topic = unique("object");
		RocketMqSpringProducer producer = startedProducer();
		// A plain Object is not Serializable, and the test expects that failure to reach the
		// caller as MqClientException.
		assertThrows(MqClientException.class, () -> producer.send(topic, "a", "bad", new Object()));
		SendResult result = producer.send(topic, "a", "good", new ArrayList<>(Arrays.asList("x", 1)));
		assertNotNull(result.getMsgId());
		assertEquals(SendStatus.SEND_OK, result.getSendStatus());
		assertEquals(topic, result.getMessageQueue().getTopic());
		// The first message in a queue of a new topic sits at offset 0.
		assertEquals(0, result.getQueueOffset());

		Received received = receive(topic, "a");
		Message message = received.next(60);
		assertEquals(topic, message.getTopic());
		assertEquals("a", message.getTag());
		assertEquals("good", message.getKey());
		assertEquals(Arrays.asList("x", 1), Received.read(message.getBody()));
		// Nothing more arrives within 2 seconds, so the object that failed to serialize was never
		// sent.
		assertNull(received.next(2));
	}

	@Test
	public void sendAndSendOnewayPreparedMessages() throws Exception {
		String topic = unique("prepared");
		RocketMqSpringProducer producer = startedProducer();
		assertNotNull(producer.send(new Message(topic, "a", "k1", BODY)).getMsgId());
		assertNotNull(producer.send(new Message(topic, "a", "k2", BODY)).getMsgId());
		// Oneway sends return nothing, so their arrival is only checked on the receiving side.
		producer.sendOneway(new Message(topic, "a", "k3", BODY));
		producer.sendOneway(new Message(topic, "a", "k4", BODY));

		Received received = receive(topic, "a");
		Set<String> keys = new HashSet<>();
		// Keys go into a set because messages may arrive from several queues in any order.
		for (int i = 0; i < 4; i++) {
			Message message = received.next(60);
			assertEquals(3, message.getBody().length);
			keys.add(message.getKey());
		}
		assertEquals(new HashSet<>(Arrays.asList("k1", "k2", "k3", "k4")), keys);
	}

	@Test
	public void selectorsGetTheKeyPickTheQueueAndStayForTheTopicAndTag() throws Exception {
		String topic = unique("selected");
		RocketMqSpringProducer producer = startedProducer();
		LastQueueSelector selector = new LastQueueSelector();
		SendResult first = producer.send(topic, "a", "k1", "x", selector);
		assertEquals(selector.picked, first.getMessageQueue());
		// The test expects a send without a selector to reuse the one given earlier for this topic
		// and tag, so it lands in the same queue and passes k2 to it.
		SendResult later = producer.send(topic, "a", "k2", "x");
		assertEquals(selector.picked, later.getMessageQueue());

		LastQueueSelector messageSelector = new LastQueueSelector();
		assertNotNull(producer.send(new Message(topic, "b", "k3", BODY), messageSelector).getMsgId());
		producer.sendOneway(new Message(topic, "b", "k4", BODY), messageSelector);
		producer.send(new Message(topic, "b", "k5", BODY));
		// Each selector is passed the message key as its argument.
		assertEquals(Arrays.asList("k1", "k2"), selector.args);
		assertEquals(Arrays.asList("k3", "k4", "k5"), messageSelector.args);

		LastQueueSelector injected = new LastQueueSelector();
		RocketMqSpringProducer configured = new RocketMqSpringProducer();
		configured.setNamesrvAddr(namesrvAddr());
		// Selectors are keyed by topic and tag joined by a vertical bar.
		configured.setMessageQueueSelectorMap(Collections.singletonMap(topic + "|c", injected));
		configured.afterPropertiesSet();
		configured.start();
		SendResult result = configured.send(topic, "c", "k6", "x");
		assertEquals(injected.picked, result.getMessageQueue());
		assertEquals(Arrays.asList("k6"), injected.args);
	}

	@Test
	public void clientErrorsBecomeReadableMessages() throws Exception {
		RocketMqSpringProducer nowhere = new RocketMqSpringProducer();
		// A free port has no name server behind it, so no route is found.
		nowhere.setNamesrvAddr("127.0.0.1:" + EmbeddedRocketMq.freePort());
		nowhere.afterPropertiesSet();
		nowhere.start();
		MqClientException noRoute = assertThrows(MqClientException.class,
				() -> nowhere.send(new Message(unique("routeless"), "a", "k", BODY)));
		assertTrue(noRoute.getMessage(), noRoute.getMessage().startsWith("Topic does not exist"));

		RocketMqSpringProducer producer = startedProducer();
		MqClientException empty = assertThrows(MqClientException.class,
				() -> producer.send(new Message(unique("empty"), "a", "k", new byte[0])));
		// An empty body is expected to be refused by the client's message check.
		assertTrue(empty.getMessage(), empty.getMessage().startsWith("ONS Client check message exception"));
	}
}
