/* Stand-in for Kafka 0.7's ZookeeperTopicEventWatcher: every topic under /brokers/topics, at start and on each change. */
package kafka.consumer;

import java.util.ArrayList;
import java.util.List;

import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;

import scala.collection.JavaConversions;

public class ZookeeperTopicEventWatcher {
	private final ZkClient zk;
	private final TopicEventHandler<String> handler;

	public ZookeeperTopicEventWatcher(ConsumerConfig config, TopicEventHandler<String> handler) {
		this.handler = handler;
		zk = ZkUtils.connect(config.zkConnect);
		zk.createPersistent("/brokers/topics", true);
		fire(zk.subscribeChildChanges("/brokers/topics", new IZkChildListener() {
			public void handleChildChange(String path, List<String> topics) {
				fire(topics);
			}
		}));
	}

	private synchronized void fire(List<String> topics) {
		handler.handleTopicEvent(JavaConversions.asScalaBuffer(topics == null ? new ArrayList<String>() : topics));
	}

	public void shutdown() {
		zk.close();
	}
}
