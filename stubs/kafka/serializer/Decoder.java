/* Stand-in for Kafka 0.7's kafka.serializer.Decoder. */
package kafka.serializer;

import kafka.message.Message;

public interface Decoder<T> {
	T toEvent(Message message);
}
