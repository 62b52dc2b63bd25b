/*
 * Deserializes and prints each body, and counts the messages it commits so the caller can wait
 * until a given number has arrived.
 */
package com.galleto.mq.example;

import com.galleto.mq.Action;
import com.galleto.mq.ConsumeContext;
import com.galleto.mq.Message;
import com.galleto.mq.MessageListener;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The example's listener: prints each message it consumes and commits it.
 */
public class PrintingListener implements MessageListener {

	/**
	 * Starts with no permits and gains one per committed message.
	 */
	private final Semaphore consumed = new Semaphore(0);

	@Override
	public Action consume(Message message, ConsumeContext context) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message.getBody()))) {
			System.out.println("received " + message.getKey() + ": " + in.readObject());
		} catch (Exception e) {
			// A body that cannot be read is not counted, so it never releases a permit.
			return Action.ReconsumeLater;
		}
		consumed.release();
		return Action.CommitMessage;
	}

	boolean awaitConsumed(int count) throws InterruptedException {
		// Takes all count permits or none: with 3 expected and 2 committed after 60 seconds, it
		// returns false.
		return consumed.tryAcquire(count, 60, TimeUnit.SECONDS);
	}
}
