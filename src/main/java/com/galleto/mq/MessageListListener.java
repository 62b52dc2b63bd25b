/*
 * Batch callback, used by the push consumer when the batch size is not one.
 */
package com.galleto.mq;

import java.util.List;

public interface MessageListListener extends  MessageListener{

    Action consumeList(List<Message> message, ConsumeContext context);
}
