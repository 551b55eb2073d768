/*
 * Holds byte helpers; MessageDecoder uses toBytes to take a Kafka payload out of its ByteBuffer.
 */
package com.dorsalio.lol.util;

import java.nio.ByteBuffer;

public class BytesUtil {

	/**
	 * Copies the bytes between the buffer's position and limit; the buffer itself is left as it was.
	 */
	public static byte[] toBytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
