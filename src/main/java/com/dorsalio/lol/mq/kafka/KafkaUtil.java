/*
 * Gives the rest of the code direct access to Kafka's ZooKeeper registry. One lazily made client,
 * shared by all the static methods, reads node values as UTF-8 text. From that text it builds a
 * consumer per broker and reads partition counts, and it can delete whole topic or consumer-group
 * subtrees.
 */
package com.dorsalio.lol.mq.kafka;

import com.dorsalio.lol.util.ConfUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.ConsumerConfig;
import kafka.javaapi.consumer.SimpleConsumer;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.hadoop.conf.Configuration;

/**
 * Reads and edits what Kafka keeps in ZooKeeper: /brokers/ids/<id> = creator:host:port,
 * /brokers/topics/<topic>/<id> = number of partitions, /consumers/<group>/offsets/...
 */
public class KafkaUtil {

	/** The setting that holds the ZooKeeper the Kafka brokers register in. */
	public static final String ZK_CONNECT = "lol.kafka.zk.connect";

	private static ZkClient zkClient = null;

	/**
	 * Synchronized so that concurrent first calls build only one client, which then lasts for the
	 * process. The two 30000 values are the session and connection timeouts in ms. The
	 * pass-through serializer makes readData return the stored bytes unchanged.
	 */
	private static synchronized ZkClient zk() {
		if (zkClient == null)
			zkClient = new ZkClient(ConfUtil.getConf().get(ZK_CONNECT), 30000, 30000, new BytesPushThroughSerializer());
		return zkClient;
	}

	private static String read(String path) {
		return new String(zk().<byte[]>readData(path), StandardCharsets.UTF_8);
	}

	/**
	 * Unlike the rest of the class, this takes the ZooKeeper address from the conf it is given
	 * rather than from ConfUtil.
	 */
	public static ConsumerConfig getConsumerConfig(Configuration conf, String groupid) {
		Properties props = new Properties();
		props.put("zk.connect", conf.get(ZK_CONNECT));
		props.put("groupid", groupid);
		return new ConsumerConfig(props);
	}

	/**
	 * A consumer for each broker that holds the topic, by broker id.
	 */
	public static Map<String, SimpleConsumer> getConsumers(String topic, int soTimeout, int maxsize) {
		Map<String, SimpleConsumer> consumers = new HashMap<String, SimpleConsumer>();
		String path = "/brokers/topics/" + topic;
		// A topic that no broker has registered gives an empty map, not an error.
		if (!zk().exists(path))
			return consumers;
		for (String broker : zk().getChildren(path)) {
			String[] info = read("/brokers/ids/" + broker).split(":");
			consumers.put(broker, new SimpleConsumer(info[1], Integer.parseInt(info[2]), soTimeout, maxsize));
		}
		return consumers;
	}

	public static int getPartitionNum(String topic, String broker) {
		return Integer.parseInt(read("/brokers/topics/" + topic + "/" + broker));
	}

	public static void removeTopic(String topic) {
		zk().deleteRecursive("/brokers/topics/" + topic);
	}

	public static void removeGroup(String group) {
		zk().deleteRecursive("/consumers/" + group);
	}
}
