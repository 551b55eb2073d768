/*
 * Builds Message objects through a single shared instance. Every overload funnels into the full
 * seven-argument form, which fills in the local host's address, the current time and an empty
 * immutable property map where the caller omits them. createMessageFrom instead rebuilds a message
 * from serialized bytes.
 */
package com.dorsalio.lol.message;

import com.dorsalio.lol.util.HostUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.log4j.Logger;

public class MessageFactory {
	
	private static final MessageFactory instance = new MessageFactory();
		
    private static final Logger log = Logger.getLogger(MessageFactory.class);

	public static MessageFactory getInstance() {
		return instance;
	}
	
	private MessageFactory() {
	}
	
	public Message createMessage(String topic, byte[] content, String ipAddress, String source, long createdTime, long offset,  Map<String, String> props) {
		// The constructor takes offset before createdTime, the reverse of this method's parameter
		// order.
		return new MessageImpl(topic, content, ipAddress, source, offset, createdTime, props);
	}
	
	public Message createMessage(String topic, byte[] content, String source, long offset, Map<String, String> props) {
		return createMessage(topic, content, HostUtils.ipaddress(), source, System.currentTimeMillis(), offset, props);
	}
	
	/**
	 * Because this map is immutable, messages built with it reject setProperty.
	 */
	private static final Map<String, String> EMPTY_MAP = ImmutableMap.of();
	
	public Message createMessage(String topic, byte[] content, String source, long offset) {
		return createMessage(topic, content, HostUtils.ipaddress(), source, System.currentTimeMillis(), offset, EMPTY_MAP);
	}
	            
	public Message createMessage(String topic, byte[] content, String source, long offset, long timestamp) {
		return createMessage(topic, content, HostUtils.ipaddress(), source, timestamp, offset, EMPTY_MAP);
	}
	
	public Message createMessage(String topic, byte[] buf, int startPos, int length, String source, long offset, Map<String, String> props) {
		byte[] content = new byte[length];
		// Copies length bytes starting at startPos; for example, startPos 2 and length 3 take
		// buf[2..4]. A range past the end of buf throws.
		System.arraycopy(buf, startPos, content, 0, length);
		
		return createMessage(topic, content, source, offset, props);
	}
	
	
	public Message createMessageFrom(byte[] bytes) {
		Message message = new MessageImpl();
		message.deserialize(bytes);
		return message;
	}
	
}
