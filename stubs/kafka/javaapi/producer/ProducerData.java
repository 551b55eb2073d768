/* Stand-in for Kafka 0.7's javaapi ProducerData: one event for a topic. */
package kafka.javaapi.producer;

public class ProducerData<K, V> {
	final String topic;
	final V data;

	public ProducerData(String topic, V data) {
		this.topic = topic;
		this.data = data;
	}
}
