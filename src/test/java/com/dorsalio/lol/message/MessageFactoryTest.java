/*
 * Checks that Messages come through serialize and createMessageFrom unchanged in equals, toString,
 * toJson and content, for each createMessage form, and that bytes which do not parse throw.
 */
package com.dorsalio.lol.message;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageFactoryTest {

	private final MessageFactory factory = MessageFactory.getInstance();

	private static void assertRoundTrip(Message m, String content) {
		Message copy = MessageFactory.getInstance().createMessageFrom(m.serialize());
		assertEquals(m, copy);
		assertEquals(m.toString(), copy.toString());
		assertEquals(m.toJson(), copy.toJson());
		assertEquals(content, new String(copy.getContent()));
		assertEquals(content, new String(m.getContent()));
	}

	@Test
	public void messagesReadBackEqual() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("k", "v");
		byte[] buf = "0123456789".getBytes();
		Message slice = factory.createMessage("t", buf, 4, 3, "src", 7L, props);
		// Changing the source array after creation leaves the content of offsets 4 to 6 as "456",
		// which shows the factory keeps its own copy of the slice.
		buf[5] = 'x';
		assertEquals("456", new String(slice.getContent()));
		assertEquals("v", slice.getProperty("k"));
		assertRoundTrip(slice, "456");
		assertRoundTrip(factory.createMessage("t", "body".getBytes(), "1.2.3.4", "src", 1000L, 2L, null), "body");
		assertRoundTrip(factory.createMessage("t", "body".getBytes(), "src", 3L), "body");
		Message stamped = factory.createMessage("t", "body".getBytes(), "src", 3L, 123456L);
		// The form with a fifth argument sets a created time, and the round trip must keep it.
		assertEquals(123456L, stamped.getCreatedTime());
		assertRoundTrip(stamped, "body");
	}

	@Test(expected = RuntimeException.class)
	public void bytesThatAreNoMessageThrow() {
		// a string field whose length is negative
		factory.createMessageFrom(new byte[] { 11, 0, 1, -1, -1, -1, -1 });
	}
}
