package com.dorsalio.lol.message;

import java.util.Map;

/**
 * Messsage interface.
 */
public interface Message extends IOSerializable {
	

    /**
     * Used as the Kafka topic when the message is sent.
     */
    String getTopic();
    

	/**
	 * Get the message body
	 * 
	 * @return byte[] content 
	 */
    byte[] getContent();
    
    /**
     * Get the timestamp of the message created
     * 
     * @return long timestamp
     */
    long getCreatedTime();

    /**
     * Get the IP address of the message sent
     * 
     * @return String IP Address
     */
    String getIpAddress();

    /**
     * Get the source which sent the message
     * @return
     */
    String getSource();
    
    /**
     * Get the file offset position
     * @return
     */
    long getOffset();
    
    /**
     * May be null for messages built with null props.
     */
    Map<String, String> getAllProperties();
    
    String getProperty(String key);
    
    String toJson();
    
}
