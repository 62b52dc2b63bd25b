/*
 * Unchecked exception thrown by the RocketMQ wrappers, mostly wrapping a checked client or broker
 * exception with a readable message.
 */
package com.galleto.mq;

public class MqClientException extends  RuntimeException{

    private static final long serialVersionUID = 1L;

    public MqClientException(){}

    public MqClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public MqClientException(String message) {
        super(message);
    }

    public MqClientException(Throwable cause) {
        super(cause);
    }

}
