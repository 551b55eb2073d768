/* Stand-in for Kafka 0.7's ConsumerTimeoutException. */
package kafka.consumer;

public class ConsumerTimeoutException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
