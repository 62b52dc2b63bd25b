package com.galleto.mq;

import com.alibaba.rocketmq.client.producer.MessageQueueSelector;

public interface Producer extends Admin {

	/**
	 * 启动服务
	 */
	void start();

	/***
	 * 关闭服务
	 */
	void shutdown();

	/***
	 * 同步发送消息
	 * 
	 * @param topic
	 *            题目
	 * @param tag
	 *            消息标签
	 * @param key
	 *            消息Key
	 * @param body
	 *            消息体
	 */
	SendResult send(String topic, String tag, String key, Object body);

	/**
	 * 消息发送
	 * 
	 * @param message
	 */
	SendResult send(Message message);

	/**
	 * Fire and forget: no result, but failures before the send can still throw.
	 */
	void sendOneway(Message message);

	/**
	 * The selector is registered per topic and tag and stays in effect for later sends with the
	 * same pair.
	 */
	SendResult send(String topic, String tag, String key, Object body, MessageQueueSelector selector);

	SendResult send(Message message, MessageQueueSelector selector);

	void sendOneway(final Message message, MessageQueueSelector selector);


}
