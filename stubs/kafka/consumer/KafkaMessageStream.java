/*
 * Stand-in for Kafka 0.7's KafkaMessageStream: reads the topic on every broker and partition from
 * the group's offsets in ZooKeeper (none yet: from the start) and commits each message it hands out.
 */
package kafka.consumer;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import kafka.api.FetchRequest;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.serializer.Decoder;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;

public class KafkaMessageStream<T> implements Iterable<T> {
	private final String topic;
	private final String offsetsPath;
	private final long timeoutMs;
	private final Decoder<T> decoder;
	private final ZkClient zk;
	private final ConsumerConnector connector;
	private final Map<String, SimpleConsumer> brokers = new HashMap<String, SimpleConsumer>();
	/* fetched messages, each with the ZooKeeper path of its partition's offset */
	private final LinkedList<Map.Entry<String, MessageAndOffset>> fetched = new LinkedList<Map.Entry<String, MessageAndOffset>>();

	public KafkaMessageStream(String topic, ConsumerConfig config, Decoder<T> decoder, ZkClient zk, ConsumerConnector connector) {
		this.topic = topic;
		this.offsetsPath = "/consumers/" + config.groupId + "/offsets/" + topic + "/";
		this.timeoutMs = config.consumerTimeoutMs;
		this.decoder = decoder;
		this.zk = zk;
		this.connector = connector;
	}

	public Iterator<T> iterator() {
		return new Iterator<T>() {
			public boolean hasNext() {
				long deadline = System.currentTimeMillis() + timeoutMs;
				try {
					while (fetched.isEmpty() && !connector.isShutdown()) {
						fetch();
						if (!fetched.isEmpty())
							break;
						if (timeoutMs >= 0 && System.currentTimeMillis() >= deadline)
							throw new ConsumerTimeoutException();
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (RuntimeException e) {
					if (!connector.isShutdown())
						throw e;
				}
				return !fetched.isEmpty() && !connector.isShutdown();
			}

			public T next() {
				if (!hasNext())
					throw new NoSuchElementException();
				Map.Entry<String, MessageAndOffset> next = fetched.poll();
				if (!zk.exists(next.getKey()))
					zk.createPersistent(next.getKey(), true);
				// Kafka 0.7 commits consumed offsets on the autocommit timer or through
				// commitOffsets, not at each message as here.
				zk.writeData(next.getKey(), String.valueOf(next.getValue().offset()));
				return decoder.toEvent(next.getValue().message());
			}
		};
	}

	private void fetch() {
		// Every stream of a group reads all partitions here, while Kafka 0.7 splits a topic's
		// partitions among the group's consumers.
		for (String id : ZkUtils.children(zk, "/brokers/topics/" + topic)) {
			if (!brokers.containsKey(id))
				brokers.put(id, ZkUtils.consumer(zk, id));
			int partitions = Integer.parseInt(zk.<String>readData("/brokers/topics/" + topic + "/" + id));
			for (int p = 0; p < partitions; p++) {
				String path = offsetsPath + id + "-" + p;
				String offset = zk.readData(path, true);
				FetchRequest request = new FetchRequest(topic, p, offset == null ? 0 : Long.parseLong(offset), 1024 * 1024);
				for (MessageAndOffset message : brokers.get(id).fetch(request))
					fetched.add(new AbstractMap.SimpleEntry<String, MessageAndOffset>(path, message));
			}
		}
	}
}
