/*
 * Kafka's consumer hands each fetched message to toEvent, which copies the payload without moving
 * its buffer position and then parses it with MessageFactory.
 */
package com.dorsalio.lol.mq.kafka;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.util.BytesUtil;

import kafka.serializer.Decoder;

/**
 * Decodes a Kafka message's payload back into a Message.
 */
public class MessageDecoder implements Decoder<Message> {

	public Message toEvent(kafka.message.Message message) {
		return MessageFactory.getInstance().createMessageFrom(BytesUtil.toBytes(message.payload()));
	}
}
