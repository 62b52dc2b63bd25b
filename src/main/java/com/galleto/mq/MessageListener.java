/*
 * Per-message callback whose returned Action picks commit or later redelivery.
 */
package com.galleto.mq;

public interface MessageListener {

    Action consume(Message message, ConsumeContext context);
}
