/* Stand-in for Kafka 0.7's MessageAndOffset; offset() is the byte position after the message. */
package kafka.message;

public class MessageAndOffset {
	private final Message message;
	private final long offset;

	public MessageAndOffset(Message message, long offset) {
		this.message = message;
		this.offset = offset;
	}

	public Message message() {
		return message;
	}

	public long offset() {
		return offset;
	}
}
