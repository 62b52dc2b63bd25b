/*
 * Turns any object into bytes by Java serialization, for use as a message body.
 */
package com.galleto.mq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java serialization of message bodies; read them back with ObjectInputStream.
 */
public final class Serializer {

	private Serializer() {
	}

	/**
	 * An object that is not Serializable makes writeObject throw an IOException, which is rethrown
	 * unchecked.
	 */
	public static byte[] serialize(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new SerializationException(e);
		}
		// Read only after the try block has closed the stream, so the bytes it buffered are
		// flushed in.
		return bytes.toByteArray();
	}
}
