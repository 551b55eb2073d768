/*
 * Stand-in for Kafka 0.7's javaapi Producer: finds a broker of the topic in ZooKeeper (any
 * registered broker for a new topic), encodes with the serializer.class Encoder and lets the broker
 * pick the partition.
 */
package kafka.javaapi.producer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kafka.javaapi.consumer.SimpleConsumer;
import kafka.producer.ProducerConfig;
import kafka.serializer.Encoder;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;

public class Producer<K, V> {
	private final ZkClient zk;
	private final Encoder<V> encoder;
	private final Map<String, SimpleConsumer> brokers = new HashMap<String, SimpleConsumer>();
	private final Random random = new Random();

	@SuppressWarnings("unchecked")
	public Producer(ProducerConfig config) {
		try {
			encoder = (Encoder<V>) Class.forName(config.serializerClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("bad serializer.class " + config.serializerClass, e);
		}
		zk = ZkUtils.connect(config.zkConnect);
	}

	public synchronized void send(ProducerData<K, V> data) {
		List<String> ids = ZkUtils.children(zk, "/brokers/topics/" + data.topic);
		if (ids.isEmpty())
			ids = ZkUtils.children(zk, "/brokers/ids");
		if (ids.isEmpty())
			throw new IllegalStateException("no broker registered in ZooKeeper");
		String id = ids.get(random.nextInt(ids.size()));
		if (!brokers.containsKey(id))
			brokers.put(id, ZkUtils.consumer(zk, id));
		brokers.get(id).send(data.topic, -1, encoder.toMessage(data.data).payload().array());
	}

	public synchronized void close() {
		for (SimpleConsumer broker : brokers.values())
			broker.close();
		zk.close();
	}
}
