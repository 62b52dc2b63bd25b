package com.galleto.mq;

/**
 * Subscriptions are keyed by topic plus expression, so listener lookup depends on the exact
 * expression string.
 */
public interface Consumer extends Admin {

	/**
	 * 启动服务
	 */
	void start();

	/***
	 * 关闭服务
	 */
	void shutdown();

	/***
	 * 订阅消息
	 *
	 * @param topic
	 *            题目
	 * @param subExpression
	 *            子表达式
	 * @param listener
	 *            订阅监听
	 */
	void subscribe(String topic, String subExpression, MessageListener listener);

	/***
	 * 取消订阅消息
	 * 
	 * @param topic
	 *            题目
	 */
	void unsubscribe(String topic);
}
