/*
 * Shared factory whose createProducer returns a new KafkaProducer on every call, so callers depend
 * only on the Producer interface.
 */
package com.dorsalio.lol.mq;

import com.dorsalio.lol.mq.kafka.KafkaProducer;

import org.apache.log4j.Logger;

public class ProducerFactory {
	
	public static ProducerFactory getInstance() {
		return instance;
	}
	
	private static final ProducerFactory instance = new ProducerFactory();
	
    private static final Logger log = Logger.getLogger(ProducerFactory.class);
	
	private ProducerFactory() {
		
	}
	
	
	public Producer createProducer() {
		return new KafkaProducer();
	}

}
