/*
 * Integration tests for the Kafka-side tools, run against the servers from TestServers: Messenger,
 * LatestConsumer, Analyzer in live mode, the Producer from ProducerFactory, and OPUtils. Results
 * are read back through RealtimeScanner under named consumer groups. Each test uses topics of its
 * own, so the tests do not depend on one another.
 */
package com.dorsalio.lol.mq;

import static org.junit.Assert.*;

import com.dorsalio.lol.TestServers;
import com.dorsalio.lol.client.Analyzer;
import com.dorsalio.lol.client.Messenger;
import com.dorsalio.lol.client.RealtimeScanner;
import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.util.OPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kafka.javaapi.consumer.SimpleConsumer;

import org.junit.BeforeClass;
import org.junit.Test;

public class KafkaJobsTest {

	private static final MessageFactory factory = MessageFactory.getInstance();

	@BeforeClass
	public static void servers() throws Exception {
		TestServers.start();
	}

	/** The contents that the group has not read yet. */
	private static List<String> read(String topic, String group) {
		// Each call makes a new scanner; reading stops at the first second with no message, so the
		// list holds only what had arrived by then.
		RealtimeScanner scanner = new RealtimeScanner(topic, group);
		List<String> contents = new ArrayList<String>();
		for (Message m = scanner.nextMessage(); m != null; m = scanner.nextMessage())
			contents.add(new String(m.getContent()));
		return contents;
	}

	@Test
	public void messengerSendsOneMessage() {
		// Each count uses a group not used before, so the test relies on a new group reading the
		// topic from its start; the second count must be exactly one higher.
		int before = read("test.client", "count-1").size();
		Messenger.main(new String[0]);
		assertEquals(before + 1, read("test.client", "count-2").size());
	}

	private static void place(SimpleConsumer broker, int partition, String content, long time) {
		// Sends straight to a chosen partition of broker 0, bypassing the producer's own choice of
		// partition, with an explicit created time.
		broker.send("tail.test", partition, factory.createMessage("tail.test", content.getBytes(), "test", 0L, time).serialize());
	}

	@Test
	public void latestConsumerPrintsNewMessagesMergedByTime() throws Exception {
		ByteArrayOutputStream out = TestServers.captureOut();
		try {
			LatestConsumer.main(new String[0]);
			assertEquals("usage: cmd <topic>", out.toString().trim());
			// one message on each of the two partitions, so both are followed
			TestServers.send("tail.test", "old");
			TestServers.send("tail.test", "old");
			Thread tail = new Thread(() -> {
				try {
					LatestConsumer.main(new String[] { "tail.test" });
				} catch (InterruptedException e) {
				}
			});
			tail.setDaemon(true);
			tail.start();
			// Gives the tail time to start and settle at the end of the topic, so the two old
			// messages must not appear.
			Thread.sleep(2000);
			Messenger m = new Messenger();
			// These are sent in reverse time order, yet the assertions below require earlier,
			// created at 1000, to print before later, created at 2000.
			m.send(factory.createMessage("tail.test", "later".getBytes(), "test", 0L, 2000L));
			m.send(factory.createMessage("tail.test", "earlier".getBytes(), "test", 0L, 1000L));
			TestServers.waitFor(() -> out.toString().contains("later"), 20000);
			// while it waits a second: partition 1 hands out one of its two large messages a fetch,
			// and the merge must fetch the second before printing past it
			SimpleConsumer broker = KafkaUtil.getConsumers("tail.test", 10000, 1024).get("0");
			char[] big = new char[700 * 1024];
			Arrays.fill(big, 'x');
			place(broker, 1, "t200" + new String(big), 3200L);
			place(broker, 1, "t250" + new String(big), 3250L);
			place(broker, 0, "t100", 3100L);
			place(broker, 0, "t300", 3300L);
			TestServers.waitFor(() -> out.toString().contains("[t300") && out.toString().contains("[t250"), 20000);
		} finally {
			System.setOut(TestServers.STDOUT);
		}
		String printed = out.toString();
		assertFalse(printed.contains("old"));
		assertTrue(printed.indexOf("earlier") < printed.indexOf("later"));
		assertTrue(printed.indexOf("later") < printed.indexOf("[t100"));
		assertTrue(printed.indexOf("[t100") < printed.indexOf("[t200"));
		assertTrue(printed.indexOf("[t200") < printed.indexOf("[t250"));
		assertTrue(printed.indexOf("[t250") < printed.indexOf("[t300"));
	}

	@Test
	public void analyzerPrintsMessagesAsTheyArrive() throws Exception {
		Analyzer analyzer = new Analyzer("analyzer.test", "analyzer.group");
		ByteArrayOutputStream out = TestServers.captureOut();
		try {
			analyzer.start();
			TestServers.send("analyzer.test", "live");
			TestServers.waitFor(() -> out.toString().contains("[live]"), 20000);
		} finally {
			// Shutting down and joining in finally keeps a failed wait from leaving the analyzer
			// thread printing into later tests.
			analyzer.shutdown();
			analyzer.join(10000);
			System.setOut(TestServers.STDOUT);
		}
		assertFalse(analyzer.isAlive());
	}

	@Test
	public void factoryProducerSendsEachMessage() {
		Producer producer = ProducerFactory.getInstance().createProducer();
		producer.start();
		producer.produce(factory.createMessage("producer.test", "one".getBytes(), "test", 1L));
		producer.produce(factory.createMessage("producer.test", "two".getBytes(), "test", 2L));
		producer.stop();
		List<String> read = read("producer.test", "producer.group");
		// The two messages may land on different partitions and come back in either order, so they
		// are compared after sorting.
		read.sort(null);
		assertEquals(Arrays.asList("one", "two"), read);
	}

	@Test
	public void opUtilsRemovesTopicAndGroup() throws Exception {
		TestServers.send("recommend.behavior", "first");
		assertEquals(Arrays.asList("first"), read("recommend.behavior", "recommend.test"));
		// The same group reading again gets nothing, since its offsets now lie past first.
		assertEquals(0, read("recommend.behavior", "recommend.test").size());
		OPUtils.main(new String[0]);
		// Once OPUtils has run, no broker is left registered for the topic.
		assertTrue(KafkaUtil.getConsumers("recommend.behavior", 1000, 1000).isEmpty());
		TestServers.send("recommend.behavior", "second");
		List<String> read = read("recommend.behavior", "recommend.test");
		read.sort(null);
		// The group reads first again along with second, so its offsets were removed while the
		// message log still kept first.
		assertEquals(Arrays.asList("first", "second"), read);
	}
}
