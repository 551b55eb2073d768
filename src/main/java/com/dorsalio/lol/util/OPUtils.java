/*
 * Maintenance helpers for lol data: main deletes a fixed Kafka topic and consumer group through
 * KafkaUtil. The package-private methods delete a topic's stored messages through HBaseStorage, or
 * print the list that HBaseStorage's scanMessage returns for it.
 */
package com.dorsalio.lol.util;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.offline.HBaseStorage;

import java.io.IOException;
import java.util.List;

public class OPUtils {
	
	void deleteTopic(String topic) throws IOException
	{
		
		HBaseStorage hbs = new HBaseStorage();
		hbs.deleteMessages(topic);
	}
	
	
	void scanMessages(String topic) throws IOException{
		
	    long starttime = 0L;
	    
		HBaseStorage hbs = new HBaseStorage();
		// Only the topic and a start time of zero are filled in, and the message serves as the
		// query passed to scanMessage.
		Message m = MessageFactory.getInstance().createMessage(topic, new byte[0],
			     "","",starttime,0L,null);
		List<Message> messages = hbs.scanMessage(m,Long.MIN_VALUE,10);
		
		for (Message message : messages) {
			
			System.out.println(message.toString());
		}
	}
	
	public static void main(String[] args) throws IOException{
		
		final String topic = "recommend.behavior";
		final String group = "recommend.test";
		// The topic and group names are fixed, and args is ignored.
		KafkaUtil.removeTopic(topic);
		KafkaUtil.removeGroup(group);
	}
	

}
