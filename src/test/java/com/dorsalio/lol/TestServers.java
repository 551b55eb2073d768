/*
 * Brings up the servers the integration tests need inside the test JVM, all under
 * target/test-servers, which is wiped first. Test classes call start from @BeforeClass, and the
 * started flag makes every later call return at once. The helpers send and store data through the
 * production classes, and captureOut lets tests read what the code prints.
 */
package com.dorsalio.lol;

import com.dorsalio.lol.client.Messenger;
import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.offline.HBaseStorage;
import com.dorsalio.lol.util.ConfUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * Starts, once for the suite, a ZooKeeper, an HBase and the stand-in Kafka broker (two
 * partitions a topic), and points ConfUtil's settings at them.
 */
public class TestServers {

	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		File dir = new File("target/test-servers").getAbsoluteFile();
		FileUtil.fullyDelete(dir);
		int zkPort = new MiniZooKeeperCluster().startup(new File(dir, "zk"));
		Configuration conf = ConfUtil.getConf();
		// HBase and the Kafka clients are both pointed at the same ZooKeeper, using the port that
		// startup returned.
		conf.setInt("hbase.zookeeper.property.clientPort", zkPort);
		conf.set(KafkaUtil.ZK_CONNECT, "localhost:" + zkPort);

		Configuration hbase = HBaseConfiguration.create(conf);
		hbase.set("hbase.tmp.dir", dir + "/hbase-tmp");
		hbase.set("hbase.rootdir", new File(dir, "hbase").toURI().toString());
		// Port 0 lets HBase choose free ports, so runs do not clash with other processes.
		hbase.setInt("hbase.master.port", 0);
		hbase.setInt("hbase.regionserver.port", 0);
		LocalHBaseCluster cluster = new LocalHBaseCluster(hbase, 1);
		cluster.startup();
		// Tables can only be created once the master is initialized, which can take a while on a
		// cold start.
		waitFor(() -> cluster.getActiveMaster() != null && cluster.getActiveMaster().isInitialized(), 60000);

		int port;
		// Binding port 0 and closing again yields a free port number for the broker.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File props = new File(dir, "server.properties");
		try (FileWriter out = new FileWriter(props)) {
			out.write("brokerid=0\nport=" + port + "\nlog.dir=" + dir + "/kafka\nzk.connect=localhost:" + zkPort + "\nnum.partitions=2\n");
		}
		Thread broker = new Thread(() -> {
			try {
				kafka.Kafka.main(new String[] { props.getPath() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "broker");
		// It is a daemon thread, so a broker that runs until JVM exit does not keep the JVM alive.
		broker.setDaemon(true);
		broker.start();
		ZkClient zk = ZkUtils.connect("localhost:" + zkPort);
		// The broker registers under this node once it is ready, and producers find brokers there,
		// so start waits for the node before tests send anything.
		waitFor(() -> zk.exists("/brokers/ids/0"), 30000);
		zk.close();
		started = true;
	}

	/**
	 * Polls every 100 ms and throws an AssertionError once the deadline passes with the condition
	 * still false; a condition that is already true returns at once.
	 */
	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in " + ms + " ms");
			Thread.sleep(100);
		}
	}

	/** Sends one message through Messenger, as a client does. */
	public static void send(String topic, String content) {
		new Messenger().send(MessageFactory.getInstance().createMessage(topic, content.getBytes(), "test", 0L));
	}

	/** Writes the messages to HBaseConstants.TABLENAME at once. */
	public static void store(Message... messages) throws IOException {
		HBaseStorage hbs = new HBaseStorage();
		hbs.insertMessage(Arrays.asList(messages));
		hbs.close();
	}

	public static final PrintStream STDOUT = System.out;

	/** Collects what the program prints to System.out, until System.setOut(STDOUT). */
	public static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush makes each println appear in the buffer at once, which is what waitFor polls
		// for.
		System.setOut(new PrintStream(buffer, true));
		return buffer;
	}
}
