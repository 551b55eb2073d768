/*
 * Sends messages to Kafka through one producer built from the configured ZooKeeper connect string,
 * or a default when none is configured. The producer is created in the constructor, and send
 * rebuilds it lazily after any failure, so a broken connection costs only the message being sent.
 */
package com.dorsalio.lol.client;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.mq.kafka.MessageEncoder;
import com.dorsalio.lol.util.ConfUtil;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.javaapi.producer.ProducerData;
import kafka.producer.ProducerConfig;

import org.apache.log4j.Logger;

public class Messenger extends Thread {
	private static Logger log = Logger.getLogger(Messenger.class);
	private static String DEFAULT_URI = "192.168.1.123:2181";
	
	Producer<String, Message> producer = null;

	public Messenger() {
		tryConnect();
	}

	private int sendSize;

	public void send(Message message) {
		try{
			if(producer==null)
				tryConnect();
			producer.send(new ProducerData<String, Message>(message.getTopic(), message));
		}catch(Exception e){
			log.error("exception caught:",e);
			// Closing and nulling the producer makes the next send reconnect instead of reusing
			// the failed one; the current message is not retried.
			if(producer!=null)
				producer.close();
			producer = null;
		}
	}
	
	private void tryConnect(){
		Properties props = new Properties();
		props.put("zk.connect", ConfUtil.getConf().get(KafkaUtil.ZK_CONNECT, DEFAULT_URI));
		// Values are serialized by MessageEncoder, so the producer's value type must stay Message.
		props.put("serializer.class", MessageEncoder.class.getCanonicalName());
		ProducerConfig config = new ProducerConfig(props);
		producer = new Producer<String, Message>(config);
	}

	public static void main(String args[]) {
		Messenger m = new Messenger();
		String topic = "test.client";
		byte[] content = topic.getBytes();
		String source = "Messenger.class";
		for (int i = 0; i < 1; i++)
			m.send(MessageFactory.getInstance().createMessage(topic, content, source,
					i));
		if (m.producer != null)
			m.producer.close();
	}
	
	
}
