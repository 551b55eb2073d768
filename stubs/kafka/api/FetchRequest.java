/* Stand-in for Kafka 0.7's kafka.api.FetchRequest. */
package kafka.api;

public class FetchRequest {
	public final String topic;
	public final int partition;
	public final long offset;
	public final int maxSize;

	public FetchRequest(String topic, int partition, long offset, int maxSize) {
		this.topic = topic;
		this.partition = partition;
		this.offset = offset;
		this.maxSize = maxSize;
	}
}
