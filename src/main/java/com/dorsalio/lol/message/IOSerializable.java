package com.dorsalio.lol.message;

/**
 * Interface for serializable object.
 */
public interface IOSerializable {
	
	/**
	 * Convert the bean to byte array
	 * 
	 * @return byte[] bytes 
	 */
	byte[] serialize();
	
	/**
	 * Recover the bean from byte array
	 * 
	 * @param bytes
	 */
    void  deserialize (byte[] bytes);
	
}
