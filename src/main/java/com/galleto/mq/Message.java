package com.galleto.mq;

/**
 * Message sent by the producer and handed to listeners: topic, tag, key and body.
 */
public class Message {

	private final String topic;
	private final String tag;
	private final String key;
	private final byte[] body;

	public Message(String topic, String tag, String key, byte[] body) {
		this.topic = topic;
		this.tag = tag;
		this.key = key;
		// The array is stored, not copied, so later changes to it show in this message and in what
		// getBody returns.
		this.body = body;
	}

	public String getTopic() {
		return topic;
	}

	public String getTag() {
		return tag;
	}

	public String getKey() {
		return key;
	}

	public byte[] getBody() {
		return body;
	}

	@Override
	public String toString() {
		// Prints only the body's length, 0 for a null body, so the payload itself never appears in
		// logs.
		return "Message[topic=" + topic + ", tag=" + tag + ", key=" + key + ", body="
				+ (null == body ? 0 : body.length) + " bytes]";
	}
}
