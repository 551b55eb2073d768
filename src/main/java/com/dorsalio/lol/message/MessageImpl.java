/*
 * Backs the Message interface with a Thrift MessageStruct and reads and writes its fields
 * directly. serialize and deserialize convert the struct to Thrift binary bytes and back, using a
 * serializer pair that each instance owns. Equality and hashing both come from those serialized
 * bytes, so two messages match exactly when every struct field encodes identically. toString and
 * toJson render the fields as bracketed text.
 */
package com.dorsalio.lol.message;

import com.dorsalio.lol.util.BytesUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransportException;

/**
 * Implemention of Message interface
 */
public class MessageImpl implements Message {
		
    private static final Logger log = Logger.getLogger(MessageImpl.class);

    private TSerializer serializer;
    
    private TDeserializer deserializer;

    {
        try {
            serializer = new TSerializer(new TBinaryProtocol.Factory());
            deserializer = new TDeserializer(new TBinaryProtocol.Factory());
        } catch (TTransportException e) {
            throw new RuntimeException("Fail to create thrift serializer", e);
        }
    }
    
    private MessageStruct message;

	
	protected MessageImpl(String topic, byte[] content, String ipAddress, String source, long offset, long createdTime,  Map<String,String> props) {
	    // ByteBuffer.wrap shares the caller's array rather than copying it, so later writes to
	    // that array reach the stored content.
	    this.message = new MessageStruct(topic, ByteBuffer.wrap(content), createdTime, offset, ipAddress, source, props);
	}
	
	protected MessageImpl() {
		this.message = new MessageStruct();
	}

	public String getTopic() {
		return message.topic;
	}	
	
	public void setTopic(String topic) {
		this.message.topic = topic;
	}
	
	public byte[] getContent() {
		return BytesUtil.toBytes(message.content);
	}
	
	public long getCreatedTime() {
		return message.createdTime;
	}

	public String getIpAddress() {
		return message.ipAddress;
	}

	public String getSource() {
		return message.source;
	}
	public long getOffset(){
		return message.offset;
	}
	
	public Map<String, String> getAllProperties(){
		return message.props;
	}
	
	public String getProperty(String key){
		return message.props.get(key);
	}
	
	public void setProperty(String key, String value){
		// Writes straight into the struct's map, so it fails if that map is immutable or null.
		message.props.put(key, value);
	}

	/**
	 * Synchronized so that concurrent calls on one message never use the serializer objects at the
	 * same time. A decode failure is logged with the raw bytes as UTF-8 text and then rethrown.
	 */
	public synchronized void deserialize(byte[] bytes) {
		try {
			this.deserializer.deserialize(message, bytes);	
		} catch (TException e) {
		    log.error("Fail to deserialize message using thrift: ", e);
		    log.error("error content: " + new String(bytes, Charset.forName("utf-8")));
			throw new RuntimeException("Fail to deserialize message using thrift", e);
		}
	}

	/**
	 * Unlike deserialize, a failure here is logged and returns an empty array rather than
	 * throwing.
	 */
	public synchronized byte[] serialize() {
		try {
			return serializer.serialize(message);	
		} catch (TException e) {
			log.error("Fail to serialize message using thrift: ", e);
			log.error("cotent: " + new String(message.getContent(), Charset.forName("utf-8")));
			return new byte[0];
		}
	}

	@Override
	public boolean equals(Object other) {
		if ((other == null) || (!other.getClass().equals(this.getClass()))) {
			return false;
		}
		// Serializes both sides on every call, so a comparison costs as much as encoding two
		// messages.
		return Arrays.equals(this.serialize(), ((MessageImpl) other).serialize());
	}
	
	@Override
	public int hashCode(){
		return Arrays.hashCode(this.serialize());
	}
	
	   /**
	    * One formatter per thread, since SimpleDateFormat keeps mutable state between calls.
	    */
	   private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Produces six bracketed fields: topic, created time as yyyy-MM-dd HH:mm:ss in the default
	 * time zone, IP address, source, offset, and content decoded with the platform charset.
	 */
	public String toString(){
		return new StringBuilder()
		.append("[").append(this.message.topic).append("]")
		.append("[").append(sdf.get().format(new Date(this.message.createdTime))).append("]")
		.append("[").append(this.message.ipAddress).append("]")
		.append("[").append(this.message.source).append("]")
		.append("[").append(this.message.offset).append("]")
		.append("[").append(new String(getContent())).append("]").toString();
	}
	
	/**
	 * Returns the same bracketed text as toString.
	 */
	public String toJson(){
		return new StringBuilder()
		.append("[").append(this.message.topic).append("]")
		.append("[").append(sdf.get().format(new Date(this.message.createdTime))).append("]")
		.append("[").append(this.message.ipAddress).append("]")
		.append("[").append(this.message.source).append("]")
		.append("[").append(this.message.offset).append("]")
		.append("[").append(new String(getContent())).append("]").toString();
	}	

}
