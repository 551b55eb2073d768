/* Stand-in for Kafka 0.7's TopicEventHandler. */
package kafka.consumer;

import scala.collection.Seq;

public interface TopicEventHandler<T> {
	void handleTopicEvent(Seq<T> allTopics);
}
