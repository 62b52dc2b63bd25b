package com.galleto.mq;

import com.alibaba.rocketmq.common.message.MessageExt;

/**
 * Converts messages between this library and the RocketMQ client: tag is the client's tags, key its keys.
 */
public final class MqUtil {

	private MqUtil() {
	}

	/**
	 * The body array is passed over as it is. Tag becomes the client's tags and key its keys.
	 */
	public static com.alibaba.rocketmq.common.message.Message msgConvert(Message message) {
		return new com.alibaba.rocketmq.common.message.Message(message.getTopic(), message.getTag(), message.getKey(),
				message.getBody());
	}

	/**
	 * Only topic, tags, keys and body are carried over; the client's message id and other fields
	 * are dropped.
	 */
	public static Message msgConvert(MessageExt msgRMQ) {
		return new Message(msgRMQ.getTopic(), msgRMQ.getTags(), msgRMQ.getKeys(), msgRMQ.getBody());
	}
}
