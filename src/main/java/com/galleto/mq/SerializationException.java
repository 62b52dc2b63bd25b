package com.galleto.mq;

/**
 * Unchecked, like MqClientException; thrown when a body cannot be serialized.
 */
public class SerializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps only the cause; the message is taken from the cause's toString.
	 */
	public SerializationException(Throwable cause) {
		super(cause);
	}
}
