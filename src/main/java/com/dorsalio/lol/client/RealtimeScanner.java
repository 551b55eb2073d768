/*
 * Follows one Kafka topic as a member of a consumer group and hands out its messages one at a
 * time. The constructor opens a single decoded stream through ZooKeeper, and nextMessage pulls
 * from its iterator, answering null after a quiet second.
 */
package com.dorsalio.lol.client;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.mq.kafka.MessageDecoder;
import com.dorsalio.lol.util.ConfUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerTimeoutException;

/**
 * Reads a Kafka topic live as a consumer group.
 */
public class RealtimeScanner implements MessageScanner {
	Iterator<Message> iterator;

	public RealtimeScanner(String topic, String group) {
		Properties props = new Properties();
		props.put("zk.connect", ConfUtil.getConf().get(KafkaUtil.ZK_CONNECT));
		props.put("groupid", group);
		// give up on a message after a second, so nextMessage can answer null
		props.put("consumer.timeout.ms", "1000");
		iterator = Consumer.createJavaConsumerConnector(new ConsumerConfig(props))
				.createMessageStreams(Collections.singletonMap(topic, 1), new MessageDecoder()).get(topic).get(0).iterator();
	}

	@Override
	public Message nextMessage() {
		try {
			// hasNext blocks up to the timeout and then throws instead of returning false.
			return iterator.hasNext() ? iterator.next() : null;
		} catch (ConsumerTimeoutException e) {
			return null;
		}
	}
}
