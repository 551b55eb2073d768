/*
 * Publishes Messages to Kafka, each to the topic named by its getTopic, using MessageEncoder for
 * the bytes and ZooKeeper to find brokers. start must run before produce or stop, because until
 * then the producer field is null.
 */
package com.dorsalio.lol.mq.kafka;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.mq.Producer;
import com.dorsalio.lol.util.ConfUtil;

import java.util.Properties;

import kafka.javaapi.producer.ProducerData;
import kafka.producer.ProducerConfig;

/**
 * Sends each message to the Kafka topic it names.
 */
public class KafkaProducer implements Producer {

	private kafka.javaapi.producer.Producer<String, Message> producer = null;

	public void start() {
		Properties props = new Properties();
		props.put("zk.connect", ConfUtil.getConf().get(KafkaUtil.ZK_CONNECT));
		props.put("serializer.class", MessageEncoder.class.getCanonicalName());
		producer = new kafka.javaapi.producer.Producer<String, Message>(new ProducerConfig(props));
	}

	public void produce(Message message) {
		producer.send(new ProducerData<String, Message>(message.getTopic(), message));
	}

	public void stop() {
		producer.close();
	}
}
