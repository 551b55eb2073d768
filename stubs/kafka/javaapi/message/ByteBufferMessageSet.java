/*
 * Stand-in for Kafka 0.7's ByteBufferMessageSet: records of a 4-byte length, a 4-byte CRC32 and
 * the payload, read from the byte position initialOffset of a partition's log.
 */
package kafka.javaapi.message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import kafka.message.Message;
import kafka.message.MessageAndOffset;

public class ByteBufferMessageSet implements Iterable<MessageAndOffset> {
	private final List<MessageAndOffset> messages = new ArrayList<MessageAndOffset>();
	private final List<Long> checksums = new ArrayList<Long>();
	private int validBytes = 0;

	public ByteBufferMessageSet(ByteBuffer buffer, long initialOffset) {
		ByteBuffer b = buffer.duplicate();
		while (b.remaining() >= 8 && b.remaining() >= 8 + b.getInt(b.position())) {
			byte[] payload = new byte[b.getInt()];
			checksums.add(b.getInt() & 0xffffffffL);
			b.get(payload);
			validBytes += 8 + payload.length;
			messages.add(new MessageAndOffset(new Message(payload), initialOffset + validBytes));
		}
	}

	public static long checksum(byte[] payload) {
		CRC32 crc = new CRC32();
		crc.update(payload);
		return crc.getValue();
	}

	public Iterator<MessageAndOffset> iterator() {
		return messages.iterator();
	}

	/** The bytes of the whole records in the set. */
	public int validBytes() {
		return validBytes;
	}

	public void validate() {
		for (int i = 0; i < messages.size(); i++) {
			ByteBuffer payload = messages.get(i).message().payload();
			if (checksum(payload.array()) != checksums.get(i))
				throw new IllegalStateException("invalid message checksum before offset " + messages.get(i).offset());
		}
	}
}
