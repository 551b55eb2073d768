/*
 * Tests KafkaMirror in two ways. Its topic filter is tested alone, by reflection on the private
 * constructor and isTopicAllowed. A full run mirrors topics into HBase and is steered over the
 * control port.
 */
package com.dorsalio.lol.offline;

import static org.junit.Assert.*;

import com.dorsalio.lol.TestServers;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.util.ConfUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class KafkaMirrorTest {

	private static boolean allowed(String whitelist, String blacklist, String topic) throws Exception {
		// Passing false keeps the default resources out, so only the settings below reach the
		// mirror.
		Configuration conf = new Configuration(false);
		conf.set(KafkaUtil.ZK_CONNECT, "localhost:2181");
		conf.set("lol.off.topics.whitelist", whitelist);
		conf.set("lol.off.topics.blacklist", blacklist);
		Constructor<KafkaMirror> mirror = KafkaMirror.class.getDeclaredConstructor(Configuration.class);
		mirror.setAccessible(true);
		Method isTopicAllowed = KafkaMirror.class.getDeclaredMethod("isTopicAllowed", String.class);
		isTopicAllowed.setAccessible(true);
		return (Boolean) isTopicAllowed.invoke(mirror.newInstance(conf), topic);
	}

	@Test
	public void topicFilter() throws Exception {
		// A whitelisted topic is allowed even though the blacklist matches it, and the blacklist
		// holds comma-separated patterns. A topic that no blacklist pattern matches passes when
		// the whitelist is empty, while a non-empty whitelist refuses topics it does not list.
		assertTrue(allowed("a.b,c.d", "a\\..*", "a.b"));
		assertFalse(allowed("", "x,a\\..*", "a.b"));
		assertTrue(allowed("", "a\\..*", "b.a"));
		assertFalse(allowed("a.b", "", "b.a"));
	}

	@Test
	public void mirrorsTopicsIntoHBaseUntilShutdownCommand() throws Exception {
		TestServers.start();
		HBaseTest.newWriter();
		HBaseConstants.TABLENAME = "lol";
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Configuration conf = ConfUtil.getConf();
		conf.setInt("lol.off.mirror.control.port", port);
		// every topic but mirror.* is blacklisted, and mirror.skip too
		conf.set("lol.off.topics.blacklist", "(?!mirror\\.).*,mirror\\.skip");
		// This is sent before the mirror starts, yet it is counted below, so messages already in
		// the topic are mirrored too.
		TestServers.send("mirror.a", "before");
		Thread mirror = new Thread(() -> {
			try {
				KafkaMirror.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		mirror.start();
		File pid = new File(conf.get("agent.checkpoint.dir"), "Mirror.pid");
		// The pid file shows that main is running; the control port may open later, hence the
		// retry loop.
		TestServers.waitFor(() -> pid.exists(), 10000);
		Socket control = null;
		for (long end = System.currentTimeMillis() + 30000; control == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			try {
				control = new Socket("localhost", port);
			} catch (Exception e) {
			}
		}
		TestServers.send("mirror.a", "after");
		TestServers.send("mirror.new", "new");
		TestServers.send("mirror.skip", "skip");
		// Three messages pass the filter, before, after and new, while skip is blacklisted.
		TestServers.waitFor(() -> KafkaMirror.count.get() == 3, 30000);

		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
		PrintStream out = new PrintStream(control.getOutputStream(), true);
		out.println("help");
		// help answers with five lines; the first two are checked and the rest are read so that
		// the next reply lines up.
		assertTrue(in.readLine().contains("Commands available"));
		assertTrue(in.readLine().startsWith("shutdown"));
		in.readLine();
		in.readLine();
		in.readLine();
		out.println("status");
		assertEquals("unknown command status", in.readLine());
		in.readLine();
		out.println("close");
		// close ends the session, so the server closes the connection and readLine returns null.
		assertNull(in.readLine());

		try (Socket s = new Socket("localhost", port)) {
			new PrintStream(s.getOutputStream(), true).println("shutdown");
			mirror.join(60000);
		}
		assertFalse(mirror.isAlive());
		assertEquals(2, HBaseTest.count("mirror.a"));
		// mirror.new appeared only after the mirror started and was still mirrored.
		assertEquals(1, HBaseTest.count("mirror.new"));
		assertEquals(0, HBaseTest.count("mirror.skip"));
	}
}
