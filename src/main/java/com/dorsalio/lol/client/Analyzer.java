/*
 * Pulls messages from a scanner on its own loop, prints each one, and prints "error" when
 * consecutive offsets do not advance by the current message's content length. One constructor
 * follows a topic live for a consumer group, and the other replays a topic from a start time. run
 * loops until shutdown clears the flag.
 */
package com.dorsalio.lol.client;

import com.dorsalio.lol.message.Message;

import org.apache.log4j.Logger;

public class Analyzer extends Thread {
	private static Logger log = Logger.getLogger(Analyzer.class);
	private MessageScanner scanner = null;

	public Analyzer(String topic, String group) {
		scanner = new RealtimeScanner(topic, group);
	}
	public Analyzer(String topic, long time) {
		scanner = new TimeLineScanner(topic, time);
	}

	private volatile boolean running = true;

	Message lastMessage;
	public void process(Message msg) {
		System.out.println(msg.toString());
		// Example: last offset 100, then offset 140 with 40-byte content passes; any other gap
		// prints error.
		if(lastMessage!=null && msg.getOffset()-lastMessage.getOffset()!=msg.getContent().length){
			System.out.println("error");
		}
		lastMessage = msg;
		doSleep(100);
	}

	private void doSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (running) {
			try {
				Message msg = scanner.nextMessage();
				if (msg == null) {
					log.info("failed to get new message");
					doSleep(1000);
					continue;
				}
				process(msg);
			} catch (Exception e) {
				log.error("analyze failed", e);
			}
		}
		log.warn("analyzer stopped.");
	}

	public void shutdown() {
		running = false;
		interrupt();
	}

	public static void main(String[] args) {
		String group = "analyzer.test1";
		String topic = "recommend.behavior";
		Analyzer a = new Analyzer(topic,1362045279930l);
		a.run();
	}
}
