/* Stand-in for Kafka 0.7's ZooKeeper helpers, shared by the other stand-in classes. */
package kafka.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kafka.javaapi.consumer.SimpleConsumer;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.ZkSerializer;

public class ZkUtils {

	/** A client whose node data is text. */
	public static ZkClient connect(String zkConnect) {
		return new ZkClient(zkConnect, 30000, 30000, new ZkSerializer() {
			public byte[] serialize(Object data) {
				return data.toString().getBytes(StandardCharsets.UTF_8);
			}

			public Object deserialize(byte[] bytes) {
				return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
			}
		});
	}

	public static List<String> children(ZkClient zk, String path) {
		return zk.exists(path) ? zk.getChildren(path) : new ArrayList<String>();
	}

	/** A consumer of the broker registered as /brokers/ids/<id> = creator:host:port. */
	public static SimpleConsumer consumer(ZkClient zk, String brokerId) {
		String[] info = zk.<String>readData("/brokers/ids/" + brokerId).split(":");
		return new SimpleConsumer(info[1], Integer.parseInt(info[2]), 30000, 1024 * 1024);
	}
}
