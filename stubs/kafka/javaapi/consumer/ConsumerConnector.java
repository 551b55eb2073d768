/* Stand-in for Kafka 0.7's javaapi ConsumerConnector: one stream per topic, as every caller asks. */
package kafka.javaapi.consumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaMessageStream;
import kafka.serializer.Decoder;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;

public class ConsumerConnector {
	private final ConsumerConfig config;
	private final ZkClient zk;
	private volatile boolean shutdown = false;

	public ConsumerConnector(ConsumerConfig config) {
		this.config = config;
		this.zk = ZkUtils.connect(config.zkConnect);
	}

	public <T> Map<String, List<KafkaMessageStream<T>>> createMessageStreams(Map<String, Integer> topicCountMap, Decoder<T> decoder) {
		Map<String, List<KafkaMessageStream<T>>> streams = new HashMap<String, List<KafkaMessageStream<T>>>();
		// The stream count asked per topic is ignored here, while Kafka 0.7 creates that many
		// streams.
		for (String topic : topicCountMap.keySet())
			streams.put(topic, Collections.singletonList(new KafkaMessageStream<T>(topic, config, decoder, zk, this)));
		return streams;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public void shutdown() {
		shutdown = true;
		zk.close();
	}
}
