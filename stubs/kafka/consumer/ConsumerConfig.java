/* Stand-in for Kafka 0.7's ConsumerConfig: zk.connect, groupid and consumer.timeout.ms (-1: none). */
package kafka.consumer;

import java.util.Properties;

public class ConsumerConfig {
	public final String zkConnect;
	public final String groupId;
	public final long consumerTimeoutMs;

	public ConsumerConfig(Properties props) {
		zkConnect = props.getProperty("zk.connect");
		groupId = props.getProperty("groupid");
		consumerTimeoutMs = Long.parseLong(props.getProperty("consumer.timeout.ms", "-1"));
	}
}
