/*
 * Wraps a RocketMQ DefaultMQPushConsumer as a Spring bean. afterPropertiesSet runs init: it
 * creates the subscription and listener maps if none were injected, builds the native consumer
 * from the bean properties, then subscribes each subscription entry. start registers a concurrent
 * listener and starts the native consumer. Each delivery goes to the MessageListener found under
 * "topic|tag" in messageListenerMap, and its Action becomes the native consume status.
 * subscribe(topic, expr, listener) stores the listener under "topic|expr", so it only receives
 * messages whose tag equals the expression string exactly.
 */
package com.galleto.mq.rocketmq;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.galleto.mq.Action;
import com.galleto.mq.ConsumeContext;
import com.galleto.mq.Consumer;
import com.galleto.mq.Message;
import com.galleto.mq.MessageListListener;
import com.galleto.mq.MessageListener;
import com.galleto.mq.MqClientException;
import com.galleto.mq.MqUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class RocketMqSpringPushConsumer implements Consumer,InitializingBean{
	private static final Logger LOGGER = LoggerFactory.getLogger(RocketMqSpringPushConsumer.class);

	private DefaultMQPushConsumer consumer;

	/**
	 * 消费者分组
	 */
	private String consumerGroup;
	/**
	 * When topic is non-empty, initConsumer adds it to subscription with tags as its expression.
	 */
	private String topic;
	private String tags;
	/**
	 * Topic to subscription expression; init subscribes every entry on the native consumer.
	 */
	private Map<String, String> subscription;
	/**
	 * NameServer地址，用于Consumer和Producer访问ONS服务。
	 * 
	 * @NotNull
	 */
	private String namesrvAddr;

	/**
	 * 集群模式
	 **/
	private String messageModel = MessageModel.CLUSTERING.name();

	/**
	 * Zero keeps the native defaults; any other value fixes both the minimum and maximum consume
	 * threads.
	 */
	private int consumeThreadNums = 30;

	private int pullBatchSize = 32;

	private long pullInterval = 0;

	/**
	 * A value of 1 selects the single-message path; any other value sends whole lists to a
	 * MessageListListener.
	 */
	private int consumeMessageBatchMaxSize = 1;

	private final AtomicBoolean started = new AtomicBoolean(false);

	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Keyed "topic|tag"; read by the native consume threads, hence a ConcurrentHashMap when
	 * created here.
	 */
	private Map<String, MessageListener> messageListenerMap;



	/**
	 * Order matters: initConsumer writes into subscription, which initSubscription creates, and
	 * subscribe iterates it afterwards.
	 */
	public void init() {
		initSubscription();
		initConsumer();
		subscribe();
	}

	@Override
	public void start() {
		// The listener is registered before the native start; this runs on every call, even when
		// start is skipped.
		consumer.registerMessageListener(new MessageListenerImpl());
		try {
			if (started.compareAndSet(false, true)) {
				consumer.start();
			}
		} catch (Exception e) {
			throw new MqClientException(e.getMessage(), e);
		}

	}

	/**
	 * 初始化消费者设置项
	 */
	private void initConsumer() {
		// A null group is rejected here, so the group always comes from the setter.
		if (null == consumerGroup) { // consumerGroup不能为空。
			throw new MqClientException("'consumerGroup' property is null");
		}
		consumerGroup = (null == consumerGroup ? UUID.randomUUID().toString() : consumerGroup);
		consumer = new DefaultMQPushConsumer(consumerGroup);
		// A group with no stored progress starts from the earliest offset.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.setNamesrvAddr(namesrvAddr);
		// MessageModel.valueOf throws IllegalArgumentException for any name other than an enum
		// constant, such as "CLUSTERING" or "BROADCASTING".
		consumer.setMessageModel(MessageModel.valueOf(messageModel));
		// namesrvAddr must be set, since its hashCode is taken here.
		consumer.setInstanceName("consumer:" + Integer.toString(UtilAll.getPid()) + "#" + namesrvAddr.hashCode()
				+ "#" + UUID.randomUUID().toString());
		LOGGER.info("实例化RocketMqSpringPushConsumer：" + consumer.getInstanceName());
		if (null != topic && !topic.isEmpty()) {
			subscription.put(topic, tags);
		}
		consumer.setPullInterval(pullInterval);
		consumer.setPullBatchSize(pullBatchSize);
		consumer.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
		LOGGER.info("默认拉取时间隔{}ms,一次拉取{}条数据，一次消费"+consumeMessageBatchMaxSize+"条数据，消费线程数：{}", pullInterval, pullBatchSize, consumeThreadNums);
		if (0 != consumeThreadNums) {
			// 固定消费线程数
			consumer.setConsumeThreadMin(consumeThreadNums);
			consumer.setConsumeThreadMax(consumeThreadNums);
		}
	}

	class MessageListenerImpl implements MessageListenerConcurrently {

		@Override
		public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgsRMQList,
														ConsumeConcurrentlyContext contextRMQ) {

			// 根据批量大小消费数据
			if(consumeMessageBatchMaxSize == 1){
				// Only the first message is handled, which matches a batch limit of one.
				MessageExt msgRMQ = msgsRMQList.get(0);

				// 获取消息体
				com.galleto.mq.Message msg = MqUtil.msgConvert(msgRMQ);
				// The exact tag is matched: a listener registered under expression "A||B" is not
				// found for a message tagged "A".
				MessageListener listener = messageListenerMap.get(msg.getTopic() + "|" + msg.getTag());
				if (null == listener) {
					LOGGER.warn("messageExt not fund  MqMessageListener.{}", msg);
					throw new MqClientException("MessageListener is null");
				}
				// 得到消息上下文
				ConsumeContext context = new ConsumeContext();
				// 执行消费逻辑
				Action action = listener.consume(msg, context);

				if (action != null) {
					switch (action) {
						case CommitMessage:
							return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
						case ReconsumeLater:
							return ConsumeConcurrentlyStatus.RECONSUME_LATER;
						default:
							break;
					}
				}
				return null;
			}

			// 转化 List<MessageExt> 为 List<Message>，交给业务方批量消费
			List<com.galleto.mq.Message> messageList = new ArrayList<>();
			// Every message is converted, keeping the delivery order.
			for(MessageExt msgMq: msgsRMQList){
				// 获取消息
				com.galleto.mq.Message msg = MqUtil.msgConvert(msgMq);
				messageList.add(msg);
			}
			//只取第一个消息的listener
			MessageListListener listener = (MessageListListener) messageListenerMap.get(messageList.get(0).getTopic() + "|" + messageList.get(0).getTag());
			if (null == listener) {
				LOGGER.warn("messageExt not fund  MqMessageListener.{}", messageList);
				throw new MqClientException("MessageListener is null");
			}
			// 得到消息上下文
			ConsumeContext context = new ConsumeContext();
			// 执行消费逻辑
			Action action = listener.consumeList(messageList, context);

			if (action != null) {
				switch (action) {
					case CommitMessage:
						return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
					case ReconsumeLater:
						return ConsumeConcurrentlyStatus.RECONSUME_LATER;
					default:
						break;
				}
			}
			return null;
		}
	}

	/**
	 * 添加监听订阅消息
	 */
	private void subscribe() {

		// The first failed subscription aborts the loop, leaving later entries unsubscribed.
		for (Map.Entry<String, String> entry : subscription.entrySet()) {
			try {
				consumer.subscribe(entry.getKey(), entry.getValue());
			} catch (MQClientException e) {
				throw new MqClientException("defaultMQPushConsumer subscribe exception", e);
			}
		}
	}

	@Override
	public void subscribe(String topic, String subExpression, MessageListener listener) {
		if (null == topic) {
			throw new MqClientException("topic is null");
		}
		if (null == listener) {
			throw new MqClientException("listener is null");
		}
		try {
			// Both maps are updated before the native subscribe, so they keep the entry even if
			// that call throws.
			subscription.put(topic, subExpression);
			messageListenerMap.put(topic + "|" + subExpression, listener);
			consumer.subscribe(topic, subExpression);
		} catch (MQClientException e) {
			throw new MqClientException("defaultMQPushConsumer subscribe exception", e);
		}
	}

	@Override
	public void unsubscribe(String topic) {
		if (null != topic) {
			// Only the native subscription is removed; the subscription and listener maps keep
			// their entries.
			consumer.unsubscribe(topic);
		}
	}

	/**
	 * Keeps an injected subscription map and listener map, else creates new ones.
	 */
	private void initSubscription() {
		// Injected maps are kept as given; only null ones are replaced.
		if (null == subscription) {
			subscription = new HashMap<String, String>();
		}
		if (null == messageListenerMap) {
			messageListenerMap = new ConcurrentHashMap<>();
		}
	}

	public void setConsumerGroup(String consumerGroup) {
		this.consumerGroup = consumerGroup;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setSubscription(Map<String, String> subscription) {
		this.subscription = subscription;
	}

	@Override
	public void shutdown() {
		// Only the first call shuts the native consumer down.
		if (closed.compareAndSet(false, true)) {
			consumer.shutdown();
		}
	}

	public void setNamesrvAddr(String namesrvAddr) {
		this.namesrvAddr = namesrvAddr;
	}

	public void setMessageListenerMap(Map<String, MessageListener> messageListenerMap) {
		this.messageListenerMap = messageListenerMap;
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	public void setMessageModel(String messageModel) {
		this.messageModel = messageModel;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after Spring has applied the setters; group, name server address and message model
		// must already be set.
		init();
	}

	public void setConsumeThreadNums(int consumeThreadNums) {
		this.consumeThreadNums = consumeThreadNums;
	}

	public long getPullInterval() {
		return pullInterval;
	}

	public void setPullInterval(long pullInterval) {
		this.pullInterval = pullInterval;
	}

	public int getPullBatchSize() {
		return pullBatchSize;
	}

	public void setPullBatchSize(int pullBatchSize) {
		this.pullBatchSize = pullBatchSize;
	}

	public int getConsumeMessageBatchMaxSize() {
		return consumeMessageBatchMaxSize;
	}

	public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
		this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
	}
}
