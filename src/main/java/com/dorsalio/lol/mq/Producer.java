/*
 * Message sink contract with start and stop hooks around produce.
 */
package com.dorsalio.lol.mq;

import com.dorsalio.lol.message.Message;

public interface Producer {
	
	void start();
	
	void stop();
	
	void produce(Message message);
	
}
