/* Stand-in for Kafka 0.7's kafka.message.Message: one payload. */
package kafka.message;

import java.nio.ByteBuffer;

public class Message {
	private final byte[] bytes;

	public Message(byte[] bytes) {
		this.bytes = bytes;
	}

	public ByteBuffer payload() {
		return ByteBuffer.wrap(bytes);
	}
}
