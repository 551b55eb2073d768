/*
 * Tests the HBase side: HBaseWriter's main, HBaseStorage's scan bounds, and Analyzer replaying a
 * stored topic. All tests share the static HBaseConstants.TABLENAME in one JVM, so each sets it to
 * "lol" before use.
 */
package com.dorsalio.lol.offline;

import static org.junit.Assert.*;

import com.dorsalio.lol.TestServers;
import com.dorsalio.lol.client.Analyzer;
import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HBaseTest {

	private static final MessageFactory factory = MessageFactory.getInstance();

	@BeforeClass
	public static void servers() throws Exception {
		TestServers.start();
	}

	/** Lets a test start HBaseWriter again, as a new process would. */
	static void newWriter() throws Exception {
		Field instance = HBaseWriter.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HBaseWriter.ts.clear();
	}

	static Message message(String topic, String content, long time, long offset) {
		return factory.createMessage(topic, content.getBytes(), "10.0.0.1", "test", time, offset, null);
	}

	static int count(String topic) throws Exception {
		HBaseStorage hbs = new HBaseStorage();
		int n = 0;
		Message last = message(topic, "", 0L, 0L);
		// Pages through the topic 1000 rows at a time with no end time. Each page starts after the
		// last row of the page before, and counting stops at the first empty page.
		for (List<Message> batch; !(batch = hbs.scanMessage(last, Long.MIN_VALUE, 1000)).isEmpty(); last = batch.get(batch.size() - 1))
			n += batch.size();
		hbs.close();
		return n;
	}

	@Test
	public void writerMainStoresItsMessages() throws Exception {
		newWriter();
		HBaseWriter.main(new String[0]);
		// main is expected to switch the shared table name before writing its 10000 messages.
		assertEquals("lol-test", HBaseConstants.TABLENAME);
		assertEquals(10000, count("test.hbase.speed"));
	}

	@Test
	public void scanStartsAfterLastAndStopsBeforeEndTime() throws Exception {
		HBaseConstants.TABLENAME = "lol";
		Message m1 = message("scan.rule", "1", 1000L, 0L), m2 = message("scan.rule", "2", 2000L, 0L), m3 = message("scan.rule", "3", 3000L, 0L);
		TestServers.store(m3, m1, m2, message("scan.other", "x", 1500L, 0L));
		HBaseStorage hbs = new HBaseStorage();
		// m1 is skipped as the start and m3 sits at the exclusive stop time. The scan.other row,
		// though its time lies between them, has another topic prefix.
		assertEquals(Arrays.asList(m2), hbs.scanMessage(m1, 3000L, 10));
		// A max of 2 stops the scan after m1 and m2, although m3 is also in range.
		assertEquals(Arrays.asList(m1, m2), hbs.scanMessage(message("scan.rule", "", 0L, 0L), Long.MIN_VALUE, 2));
		hbs.close();
	}

	@Test
	public void analyzerPrintsStoredMessagesInTimeOrderAndFlagsGaps() throws Exception {
		HBaseConstants.TABLENAME = "lol";
		Message before = message("analyzer.timeline", "gone", 500L, 96L);
		Message m1 = message("analyzer.timeline", "aaaa", 2000L, 100L);
		Message m2 = message("analyzer.timeline", "bbbb", 3000L, 104L);
		Message m3 = message("analyzer.timeline", "cccc", 4000L, 200L);
		TestServers.store(m3, before, m2, m1);
		// With 1000 as the second argument, the expected output leaves out before, stored at 500.
		// The offsets follow the four-byte contents: m2 is at 100 + 4 = 104, but m3's 200 is not
		// 104 + 4 = 108, and the expected output ends with error.
		Analyzer analyzer = new Analyzer("analyzer.timeline", 1000L);
		ByteArrayOutputStream out = TestServers.captureOut();
		try {
			analyzer.start();
			TestServers.waitFor(() -> out.toString().contains("error"), 20000);
		} finally {
			analyzer.shutdown();
			analyzer.join(10000);
			System.setOut(TestServers.STDOUT);
		}
		assertEquals(Arrays.asList(m1.toString(), m2.toString(), m3.toString(), "error"), Arrays.asList(out.toString().split("\n")));
	}
}
