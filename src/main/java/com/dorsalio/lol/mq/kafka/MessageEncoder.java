/*
 * The producer calls toMessage for every Message it sends, wrapping the bytes from serialize as
 * the payload.
 */
package com.dorsalio.lol.mq.kafka;

import com.dorsalio.lol.message.Message;

import kafka.serializer.Encoder;

/**
 * Encodes a Message into a Kafka message of its Thrift bytes.
 */
public class MessageEncoder implements Encoder<Message> {

	public kafka.message.Message toMessage(Message message) {
		return new kafka.message.Message(message.serialize());
	}
}
