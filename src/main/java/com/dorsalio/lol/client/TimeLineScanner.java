/*
 * Replays a topic's stored messages from HBase, fetching batches of up to ten and handing them out
 * one at a time.
 */
package com.dorsalio.lol.client;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.offline.HBaseStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimeLineScanner implements MessageScanner {
	HBaseStorage hbs = null;
	List<Message> messages = new ArrayList<Message>();
	int index = 0;
	
	Message lastMessage = null;
	public TimeLineScanner(String topic, long startTime){
		try {
			hbs = new HBaseStorage();
			// An empty-content message stamped with the start time is the first scan cursor; after
			// that, lastMessage is the most recently returned message.
			lastMessage = MessageFactory.getInstance().createMessage(topic, new byte[0], "", "", startTime, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Message nextMessage(){
		if(index==messages.size() || messages.size()==0){
			//get new messsage
			try {
				messages = hbs.scanMessage(lastMessage, System.currentTimeMillis(), 10);
				index = 0;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		if(index<messages.size()){
			lastMessage = messages.get(index);
			index++;
			return lastMessage;
		}
		
		// Reached when a fresh scan returns no messages; the next call scans again from the same
		// cursor.
		return null;
	}
	
}
