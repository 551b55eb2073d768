/* Stand-in for Kafka 0.7's kafka.consumer.Consumer. */
package kafka.consumer;

import kafka.javaapi.consumer.ConsumerConnector;

public class Consumer {
	public static ConsumerConnector createJavaConsumerConnector(ConsumerConfig config) {
		return new ConsumerConnector(config);
	}
}
