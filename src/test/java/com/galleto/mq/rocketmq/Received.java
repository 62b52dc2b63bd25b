package com.galleto.mq.rocketmq;

import com.galleto.mq.Action;
import com.galleto.mq.ConsumeContext;
import com.galleto.mq.Message;
import com.galleto.mq.MessageListener;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener: keeps what it consumes and commits it.
 */
class Received implements MessageListener {

	/**
	 * Unbounded and thread-safe, since consume runs on the client's consume threads.
	 */
	final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

	@Override
	public Action consume(Message message, ConsumeContext context) {
		// Added before returning, so a subclass that calls super.consume records every delivery,
		// retries included.
		messages.add(message);
		return Action.CommitMessage;
	}

	/** The next message consumed, waiting for it up to the given seconds; null if none came. */
	Message next(int seconds) throws InterruptedException {
		// Returns null on timeout, which tests use to assert that nothing more arrives.
		return messages.poll(seconds, TimeUnit.SECONDS);
	}

	/**
	 * Reads a body written by Serializer.serialize.
	 */
	static Object read(byte[] body) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			return in.readObject();
		}
	}
}
