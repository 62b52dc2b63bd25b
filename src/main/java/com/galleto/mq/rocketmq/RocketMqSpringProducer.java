/*
 * Wraps a RocketMQ DefaultMQProducer as a Spring bean. Spring calls afterPropertiesSet, which runs
 * init to build the native producer from the group, name server address and timeout. start must
 * then run before any send, since every send first checks the native service state. Each send
 * serializes or converts the message and looks up an optional MessageQueueSelector keyed
 * "topic|tag" in a map shared by all calls. Native failures are mapped to MqClientException with
 * specific messages, and the selector overloads store their selector in that map before
 * delegating.
 */
package com.galleto.mq.rocketmq;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.remoting.exception.RemotingConnectException;
import com.alibaba.rocketmq.remoting.exception.RemotingTimeoutException;
import com.galleto.mq.MqClientException;
import com.galleto.mq.MqUtil;
import com.galleto.mq.Producer;
import com.galleto.mq.SendResult;
import com.galleto.mq.SerializationException;
import com.galleto.mq.Serializer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class RocketMqSpringProducer implements Producer, InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(RocketMqSpringProducer.class);

	/**
	 * Built in init and null until then.
	 */
	private DefaultMQProducer producer;
	private String producerGroupName;
	/**
	 * Keyed "topic|tag"; may be injected, otherwise init creates a ConcurrentHashMap.
	 */
	private Map<String, MessageQueueSelector> messageQueueSelectorMap;

	/**
	 * NameServer地址，用于Consumer和Producer访问ONS服务。
	 *
	 * @NotNull
	 */
	private String namesrvAddr;

	/**
	 * 默认生产者分组，未设置producerGroupName时使用
	 */
	private final String defaultProducerGroup = "_GALLETO_PRODUCER_DEFAULT_GROUP";

	/**
	 * Milliseconds; passed to the native producer in init and quoted in the timeout error message;
	 * no setter, so it stays 5000.
	 */
	private int sendMsgTimeout = 5000;

	/**
	 * Set once by start and never reset, so after shutdown both started and closed read true.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);

	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * namesrvAddr must be set first, since its hashCode is taken here. Example instance name: pid
	 * 1234 gives "producer#1234#<hash>#<uuid>", distinct for every bean even in the same process
	 * with the same name server.
	 */
	public void init() {
		if (null == messageQueueSelectorMap) {
			messageQueueSelectorMap = new ConcurrentHashMap<>();
		}
		producer = new DefaultMQProducer(null == producerGroupName ? defaultProducerGroup : producerGroupName);
		producer.setNamesrvAddr(namesrvAddr);
		producer.setInstanceName("producer#" + Integer.toString(UtilAll.getPid()) + "#" + namesrvAddr.hashCode() + "#"
				+ UUID.randomUUID().toString());
		LOGGER.info("实例化RocketMqSpringProducer：" + producer.getInstanceName());
		producer.setSendMsgTimeout(sendMsgTimeout);
	}

	@Override
	public void start() {
		try {
			// Only the first call starts the native producer; the flag flips before
			// producer.start, so if that start throws, later start calls do nothing.
			if (started.compareAndSet(false, true)) {
				producer.start();
			}
		} catch (Exception e) {
			throw new MqClientException(e.getMessage(), e);
		}
	}

	@Override
	public SendResult send(String topic, String tag, String key, Object body, MessageQueueSelector selector) {
		// The selector stays registered, so later sends with the same topic and tag but no
		// selector also use it.
		messageQueueSelectorMap.put(topic + "|" + tag, selector);
		return send(topic, tag, key, body);
	}

	@Override
	public SendResult send(String topic, String tag, String key, Object body) {
		// Throws unless the native producer reports RUNNING or an unlisted state.
		checkServiceState();
		Message message = null;
		try {
			// A SerializationException from the body is caught separately from the native send
			// errors below.
			message = new Message(topic, tag, key, Serializer.serialize(body));
			MessageQueueSelector selector = getSelector(topic + "|" + tag);
			com.alibaba.rocketmq.client.producer.SendResult sendResult = null;
			if (null != selector) { // 根据自定义的selector对象选择对应的Message Queue发送Message。
				// The message key is the selector's argument, so a selector can, for example, hash
				// the key onto a queue.
				sendResult = producer.send(message, selector, key);
			} else { // 发送Message，内部调用MessageQueueSelector来负载均衡。
				sendResult = producer.send(message);
			}
			// Copies five fields from the native result into the library's own SendResult.
			SendResult result = new SendResult();
			result.setMsgId(sendResult.getMsgId());
			result.setMessageQueue(sendResult.getMessageQueue());
			result.setQueueOffset(sendResult.getQueueOffset());
			result.setSendStatus(sendResult.getSendStatus());
			result.setTransactionId(sendResult.getTransactionId());
			LOGGER.info("topic[{}],tags[{}],key[{}],sendResult[{}].", topic, tag, key, sendResult);
			return result;
		} catch (SerializationException e) {
			LOGGER.error("topic[{}],tags[{}],key[{}],body[{}] SerializationException.", topic, tag, key, body);
			LOGGER.error("SerializationException", e);
			throw new MqClientException(e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.error(String.format("Send message Exception, %s", message), e);
			// Always throws, so the null return below is never reached.
			checkProducerException(e, message);
		}
		return null;
	}

	@Override
	public SendResult send(com.galleto.mq.Message message, MessageQueueSelector selector) {
		messageQueueSelectorMap.put(message.getTopic() + "|" + message.getTag(), selector);
		return send(message);
	}

	@Override
	public SendResult send(com.galleto.mq.Message message) {
		checkServiceState();
		// 获取消息体
		Message msgRMQ = MqUtil.msgConvert(message);
		try {
			MessageQueueSelector selector = getSelector(message.getTopic() + "|" + message.getTag());
			com.alibaba.rocketmq.client.producer.SendResult sendResultRMQ = null;
			if (null != selector) { // 根据自定义的selector对象选择对应的Message Queue发送Message。
				sendResultRMQ = producer.send(msgRMQ, selector, message.getKey());
			} else { // 发送Message，内部调用MessageQueueSelector来负载均衡。
				sendResultRMQ = producer.send(msgRMQ);
			}
			SendResult sendResult = new SendResult();
			sendResult.setMsgId(sendResultRMQ.getMsgId());
			// Unlike the topic/tag/key overload, only the message id is copied.
			return sendResult;
		} catch (Exception e) {
			LOGGER.error(String.format("Send message Exception, %s", message), e);
			// Gets the converted native message so the error text can name its topic.
			checkProducerException(e, msgRMQ);
		}
		return null;
	}

	@Override
	public void sendOneway(com.galleto.mq.Message message, MessageQueueSelector selector) {
		messageQueueSelectorMap.put(message.getTopic() + "|" + message.getTag(), selector);
		sendOneway(message);
	}

	@Override
	public void sendOneway(com.galleto.mq.Message message) {

		checkServiceState();

		Message msgRMQ = MqUtil.msgConvert(message);
		// Same "topic|tag" lookup as send; one-way sends return nothing, so failures only surface
		// as the exception below.
		MessageQueueSelector selector = getSelector(message.getTopic() + "|" + message.getTag());
		try {
			if (null != selector) { // 根据自定义的selector对象选择对应的Message
									// Queue发送Oneway Message。
				producer.sendOneway(msgRMQ, selector, message.getKey());
			} else { // 发送Oneway Message。
				producer.sendOneway(msgRMQ);
			}
		} catch (Exception e) {
			LOGGER.error(String.format("Send message oneway Exception, %s", message), e);
			checkProducerException(e, msgRMQ);

		}
	}

	/**
	 * Reads the native producer's own state rather than the started flag, so a producer built but
	 * not started fails here with the CREATE_JUST message.
	 */
	private void checkServiceState() {
		// 判断状态
		switch (producer.getDefaultMQProducerImpl().getServiceState()) {
		case CREATE_JUST:
			throw new MqClientException(String.format("You do not have start the producer[" + UtilAll.getPid() + "], %s",
					producer.getDefaultMQProducerImpl().getServiceState()));
		case SHUTDOWN_ALREADY:
			throw new MqClientException(String.format("Your producer has been shut down, %s",
					producer.getDefaultMQProducerImpl().getServiceState()));
		case START_FAILED:
			throw new MqClientException(String.format("When you start your service throws an exception, %s",
					producer.getDefaultMQProducerImpl().getServiceState()));
		case RUNNING:
			break;
		default:
			break;
		}
	}

	/**
	 * Always throws. A client exception is classified by its cause first (connect failure,
	 * timeout, broker error); with no cause, its response code is checked. Example: an
	 * MQClientException with a null cause and response code -1 on topic "T" becomes "Topic does
	 * not exist, Topic: T, ...". Any other cause or code reaches the generic throw at the end.
	 */
	private void checkProducerException(Exception e, Message message) {

		if (e instanceof MQClientException) {
			if (e.getCause() != null) {
				if (e.getCause() instanceof RemotingConnectException) {
					throw new MqClientException(String.format("Connect broker failed, Topic: %s", message.getTopic()));
				} else if (e.getCause() instanceof RemotingTimeoutException) {
					throw new MqClientException(String.format("Send message to broker timeout, %dms, Topic: %s",
							producer.getSendMsgTimeout(), message.getTopic()));
				} else if (e.getCause() instanceof MQBrokerException) {
					MQBrokerException excep = (MQBrokerException) e.getCause();
					throw new MqClientException(String.format("Receive a broker exception, Topic: %s, %s",
							message.getTopic(), excep.getErrorMessage()));
				}
			} else {
				MQClientException excep = (MQClientException) e;
				// Response codes -1 and MESSAGE_ILLEGAL come from the client exception; others fall
				// through to the generic throw.
				if (-1 == excep.getResponseCode()) {
					throw new MqClientException(String.format("Topic does not exist, Topic: %s, %s", message.getTopic(),
							excep.getErrorMessage()));
				} else if (ResponseCode.MESSAGE_ILLEGAL == excep.getResponseCode()) {
					throw new MqClientException(String.format("ONS Client check message exception, Topic: %s, %s",
							message.getTopic(), excep.getErrorMessage()));
				}
			}
		}
		throw new MqClientException("defaultMQProducer send exception", e);
	}

	/**
	 * The argument is the topic|tag key.
	 */
	private MessageQueueSelector getSelector(String topicAndTag) {
		// The map is null only if init has not run and no map was injected.
		if (null == messageQueueSelectorMap) {
			return null;
		}
		return messageQueueSelectorMap.get(topicAndTag);
	}

	public void setProducerGroupName(String producerGroupName) {
		this.producerGroupName = producerGroupName;
	}

	public void setMessageQueueSelectorMap(Map<String, MessageQueueSelector> messageQueueSelectorMap) {
		this.messageQueueSelectorMap = messageQueueSelectorMap;
	}

	@Override
	public void shutdown() {
		// Only the first call shuts the native producer down.
		if (closed.compareAndSet(false, true)) {
			producer.shutdown();
		}
	}

	public void setNamesrvAddr(String namesrvAddr) {
		this.namesrvAddr = namesrvAddr;
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

}
