/*
 * Exercises RocketMqSpringPushConsumer against the embedded broker: subscribing by configuration
 * or at run time, redelivery after ReconsumeLater, broadcasting, batch listeners with pull and
 * thread settings, unsubscribing, refused configuration and a message that arrives before its
 * listener. Most tests send first, then start a consumer in a new group and wait on a listener,
 * with timeouts long enough for the broker's retry delay and the client's rebalance.
 */
package com.galleto.mq.rocketmq;

import static com.galleto.mq.rocketmq.EmbeddedRocketMq.consumer;
import static com.galleto.mq.rocketmq.EmbeddedRocketMq.startedProducer;
import static com.galleto.mq.rocketmq.EmbeddedRocketMq.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galleto.mq.Action;
import com.galleto.mq.ConsumeContext;
import com.galleto.mq.Message;
import com.galleto.mq.MessageListListener;
import com.galleto.mq.MessageListener;
import com.galleto.mq.MqClientException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RocketMqSpringPushConsumerTest {

	/**
	 * One byte, compared byte for byte on receipt.
	 */
	private static final byte[] BODY = { 7 };

	private static void send(String topic, String tag, String... keys) throws Exception {
		RocketMqSpringProducer producer = startedProducer();
		for (String key : keys) {
			producer.send(new Message(topic, tag, key, BODY));
		}
		// A producer of its own per call, shut down once every message is in the broker, before
		// any consumer starts.
		producer.shutdown();
	}

	@Test
	public void subscribeAtRunTimeDeliversAndReconsumeLaterDeliversAgain() throws Exception {
		String topic = unique("runtime");
		send(topic, "a", "k1", "k2");
		Set<String> seen = new CopyOnWriteArraySet<>();
		Received received = new Received() {
			@Override
			public Action consume(Message message, ConsumeContext context) {
				super.consume(message, context);
				// The first delivery of each key asks for redelivery and the second commits: k1 is
				// added and returns ReconsumeLater, then on its return add is false and it
				// commits.
				return seen.add(message.getKey()) ? Action.ReconsumeLater : Action.CommitMessage;
			}
		};
		RocketMqSpringPushConsumer consumer = consumer(unique("g"));
		consumer.afterPropertiesSet();
		consumer.subscribe(topic, "a", received);
		consumer.start();

		List<String> keys = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// The generous wait covers the broker's retry delay before each redelivery.
			Message message = received.next(90);
			assertEquals(topic, message.getTopic());
			assertEquals("a", message.getTag());
			assertTrue(Arrays.equals(BODY, message.getBody()));
			keys.add(message.getKey());
		}
		Collections.sort(keys);
		// Sorted because the order across keys is not fixed, only that each key comes twice.
		assertEquals(Arrays.asList("k1", "k1", "k2", "k2"), keys);
		// CommitMessage ends it
		assertNull(received.next(5));
		consumer.shutdown();
	}

	@Test
	public void configuredSubscriptionsAndSettingsReachTheClient() throws Exception {
		String topic = unique("configured");
		send(topic, "a", "k");
		String group = unique("g");
		Received first = new Received();
		RocketMqSpringPushConsumer byProperties = consumer(group);
		byProperties.setTopic(topic);
		byProperties.setTags("a");
		// Listeners are found by topic and tag joined by a vertical bar.
		byProperties.setMessageListenerMap(Collections.singletonMap(topic + "|a", first));
		// Both consumers share one group; broadcasting gives each of them the message instead of
		// splitting the queues between them.
		byProperties.setMessageModel("BROADCASTING");
		byProperties.afterPropertiesSet();
		Received second = new Received();
		RocketMqSpringPushConsumer byMap = consumer(group);
		// The subscription map gives each topic its tag expression.
		byMap.setSubscription(new ConcurrentHashMap<>(Collections.singletonMap(topic, "a")));
		byMap.setMessageListenerMap(Collections.singletonMap(topic + "|a", second));
		byMap.setMessageModel("BROADCASTING");
		byMap.afterPropertiesSet();
		byProperties.start();
		byMap.start();

		assertEquals("k", first.next(60).getKey());
		assertEquals("k", second.next(60).getKey());
		byProperties.shutdown();
		byMap.shutdown();
	}

	@Test
	public void batchListenerFollowsThePullAndThreadSettings() throws Exception {
		String topic = unique("batch");
		RocketMqSpringProducer producer = startedProducer();
		for (int i = 0; i < 5; i++) {
			// Every message goes to queue 0, so one queue holds all five and the pull size alone
			// limits each batch.
			producer.send(topic, "a", "k" + i, i, (mqs, msg, arg) -> mqs.get(0));
		}
		producer.shutdown();
		List<Integer> sizes = new CopyOnWriteArrayList<>();
		Set<String> threads = new CopyOnWriteArraySet<>();
		List<Long> times = new CopyOnWriteArrayList<>();
		CountDownLatch all = new CountDownLatch(5);
		MessageListListener listener = new MessageListListener() {
			@Override
			public Action consumeList(List<Message> messages, ConsumeContext context) {
				sizes.add(messages.size());
				threads.add(Thread.currentThread().getName());
				times.add(System.currentTimeMillis());
				// Counts every message in the batch, so the latch reaches zero only when all five
				// are consumed.
				messages.forEach(message -> all.countDown());
				return Action.CommitMessage;
			}

			@Override
			public Action consume(Message message, ConsumeContext context) {
				// Fails the test if the client calls the one-message path of a batch listener.
				throw new AssertionError("batch listener called for one message");
			}
		};
		RocketMqSpringPushConsumer consumer = consumer(unique("g"));
		consumer.setTopic(topic);
		consumer.setTags("a");
		consumer.setMessageListenerMap(Collections.singletonMap(topic + "|a", listener));
		consumer.setConsumeMessageBatchMaxSize(10);
		// A batch may take up to 10 messages, but a pull fetches at most 3, so a call should see 2
		// or 3.
		consumer.setPullBatchSize(3);
		consumer.setPullInterval(1000);
		consumer.setConsumeThreadNums(1);
		consumer.afterPropertiesSet();
		consumer.start();

		assertTrue(all.await(60, TimeUnit.SECONDS));
		// several in one call, but no more than one pull of pullBatchSize brings
		int largest = Collections.max(sizes);
		assertTrue(sizes.toString(), largest > 1 && largest <= 3);
		// one consume thread, and a pause of pullInterval between the pulls
		assertEquals(1, threads.size());
		// With sizes [3, 2] there are two calls, which must be at least 1000 ms apart.
		assertTrue(times.get(times.size() - 1) - times.get(0) >= 1000L * (times.size() - 1));
		consumer.shutdown();
	}

	@Test
	public void unsubscribedTopicIsNoLongerDelivered() throws Exception {
		String topic = unique("unsubscribed");
		send(topic, "a", "before");
		Received received = new Received();
		RocketMqSpringPushConsumer consumer = consumer(unique("g"));
		consumer.afterPropertiesSet();
		consumer.subscribe(topic, "a", received);
		consumer.start();
		assertEquals("before", received.next(60).getKey());

		consumer.unsubscribe(topic);
		// the client drops the topic's queues at its next rebalance, every 10 s
		Thread.sleep(12000);
		send(topic, "a", "after");
		assertNull(received.next(5));
		consumer.shutdown();
	}

	@Test
	public void missingGroupTopicOrListenerIsRefused() throws Exception {
		// A null group makes afterPropertiesSet fail with this exact message.
		RocketMqSpringPushConsumer noGroup = consumer(null);
		MqClientException group = assertThrows(MqClientException.class, noGroup::afterPropertiesSet);
		assertEquals("'consumerGroup' property is null", group.getMessage());

		RocketMqSpringPushConsumer consumer = consumer(unique("g"));
		consumer.afterPropertiesSet();
		assertEquals("topic is null",
				assertThrows(MqClientException.class, () -> consumer.subscribe(null, "a", new Received())).getMessage());
		assertEquals("listener is null",
				assertThrows(MqClientException.class, () -> consumer.subscribe("t", "a", null)).getMessage());
	}

	@Test
	public void messageWithoutListenerIsNotAcknowledged() throws Exception {
		String topic = unique("unheard");
		send(topic, "b", "k");
		CountDownLatch lookedUp = new CountDownLatch(1);
		// Counting down on lookup shows the message reached the consumer while no listener was
		// registered.
		Map<String, MessageListener> listeners = new ConcurrentHashMap<String, MessageListener>() {
			@Override
			public MessageListener get(Object key) {
				lookedUp.countDown();
				return super.get(key);
			}
		};
		RocketMqSpringPushConsumer consumer = consumer(unique("g"));
		consumer.setTopic(topic);
		consumer.setTags("b");
		consumer.setMessageListenerMap(listeners);
		consumer.afterPropertiesSet();
		consumer.start();
		assertTrue(lookedUp.await(60, TimeUnit.SECONDS));

		// the message that found no listener comes back once one is there
		Received received = new Received();
		// The listener is added after start, and the test expects the unacknowledged message to
		// come back to it.
		listeners.put(topic + "|b", received);
		Message message = received.next(90);
		assertNotNull(message);
		assertEquals("k", message.getKey());
		consumer.shutdown();
	}
}
