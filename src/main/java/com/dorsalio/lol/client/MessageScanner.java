/*
 * Pull source of messages, one per nextMessage call.
 */
package com.dorsalio.lol.client;

import com.dorsalio.lol.message.Message;

public interface MessageScanner {
	
	public Message nextMessage();

}
