/*
 * Holds the outcome of one synchronous send as plain mutable fields: the id the broker gave the
 * message, the queue it went to, its place in that queue, the send status and a transaction id.
 * Setters fill it and getters read it back, with no checks.
 */
package com.galleto.mq;

import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.MessageQueue;

/**
 * Result of a synchronous send, copied from the client's result.
 */
public class SendResult {

	private String msgId;
	private MessageQueue messageQueue;
	/**
	 * Position of the message within its queue; the producer test expects 0 for the first message
	 * sent to a new topic.
	 */
	private long queueOffset;
	private SendStatus sendStatus;
	private String transactionId;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public MessageQueue getMessageQueue() {
		return messageQueue;
	}

	public void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}

	public long getQueueOffset() {
		return queueOffset;
	}

	public void setQueueOffset(long queueOffset) {
		this.queueOffset = queueOffset;
	}

	public SendStatus getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(SendStatus sendStatus) {
		this.sendStatus = sendStatus;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
