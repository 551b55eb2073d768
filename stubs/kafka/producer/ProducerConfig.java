/* Stand-in for Kafka 0.7's ProducerConfig: zk.connect and serializer.class. */
package kafka.producer;

import java.util.Properties;

public class ProducerConfig {
	public final String zkConnect;
	public final String serializerClass;

	public ProducerConfig(Properties props) {
		zkConnect = props.getProperty("zk.connect");
		serializerClass = props.getProperty("serializer.class");
	}
}
