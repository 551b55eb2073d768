/*
 * Stores twelve ops.a messages and one ops.b message through TestServers. It then expects
 * OPUtils.scanMessages to print only the first ten of a topic, one toString line each in store
 * order. It also expects deleteTopic to empty ops.a while ops.b keeps its message.
 */
package com.dorsalio.lol.util;

import static org.junit.Assert.*;

import com.dorsalio.lol.TestServers;
import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.offline.HBaseConstants;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class OPUtilsTest {

	/**
	 * System.out is restored in finally, so a scan that throws does not leave output captured for
	 * later code.
	 */
	private static String scan(String topic) throws Exception {
		ByteArrayOutputStream out = TestServers.captureOut();
		try {
			new OPUtils().scanMessages(topic);
		} finally {
			System.setOut(TestServers.STDOUT);
		}
		return out.toString();
	}

	@Test
	public void scanPrintsFirstTenAndDeleteRemovesOnlyTheTopic() throws Exception {
		TestServers.start();
		HBaseConstants.TABLENAME = "lol";
		Message[] messages = new Message[12];
		for (int i = 0; i < messages.length; i++)
			messages[i] = MessageFactory.getInstance().createMessage("ops.a", ("m" + i).getBytes(), "10.0.0.1", "test", 1000L + i, i, null);
		TestServers.store(messages);
		TestServers.store(MessageFactory.getInstance().createMessage("ops.b", "b".getBytes(), "test", 0L));

		String[] lines = scan("ops.a").split("\n");
		assertEquals(10, lines.length);
		assertEquals(messages[0].toString(), lines[0]);
		assertEquals(messages[9].toString(), lines[9]);

		new OPUtils().deleteTopic("ops.a");
		// The output is compared whole, because splitting an empty string still yields one
		// element.
		assertEquals("", scan("ops.a"));
		assertEquals(1, scan("ops.b").split("\n").length);
	}
}
