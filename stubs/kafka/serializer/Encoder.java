/* Stand-in for Kafka 0.7's kafka.serializer.Encoder. */
package kafka.serializer;

import kafka.message.Message;

public interface Encoder<T> {
	Message toMessage(T event);
}
