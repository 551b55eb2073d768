/*
 * Mirrors Kafka topics into HBase. A ZooKeeper topic watcher reports the full topic list to
 * handleTopicEvent, which filters it through a whitelist and a regex blacklist. When the set of
 * topics changes, the existing Kafka consumer connector and threads are torn down and rebuilt with
 * one stream per allowed topic. Each ConsumerThread pushes decoded messages into the shared
 * HBaseWriter queue, so HBaseWriter must be running for consumers to make progress. The process is
 * kept alive and stopped through a control socket that accepts text commands.
 */
package com.dorsalio.lol.offline;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.mq.kafka.KafkaUtil;
import com.dorsalio.lol.mq.kafka.MessageDecoder;
import com.dorsalio.lol.util.ConfUtil;
import com.dorsalio.lol.util.ControlSocketListener;
import com.dorsalio.lol.util.DaemonWatcher;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaMessageStream;
import kafka.consumer.TopicEventHandler;
import kafka.consumer.ZookeeperTopicEventWatcher;
import kafka.javaapi.consumer.ConsumerConnector;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class KafkaMirror implements TopicEventHandler<String> {

	private static Logger log = Logger.getLogger(KafkaMirror.class);

	private Configuration conf;

	/* A list of topic strings to mirror */
	private Set<String> whiteListTopics;

	/* A list of topic strings not to mirror */
	private Set<String> blackListTopics;

	/* The list of all topics currently on the source broker cluster */
	private Set<String> allTopics = new HashSet<String>();

	/* The list of all topics to be mirrored (allTopics filtered by whiteList and blackList) */
	private Set<String> topicsToMirror = new HashSet<String>();

	// the list of threads that are used for mirroring
	private List<ConsumerThread> threadList = new ArrayList<ConsumerThread>();

	private ConsumerConnector consumerConnector = null;
	private ConsumerConfig consumerConfig = null;
	private ZookeeperTopicEventWatcher topicEventWatcher = null;

	/**
	 * A single counter shared by every ConsumerThread, so the progress log reports the total
	 * across all topics.
	 */
	static volatile AtomicLong count = new AtomicLong();

	private KafkaMirror() {
	}

	private KafkaMirror(Configuration conf) {
		this.conf = conf;

		// Comma-separated list; empty entries are dropped, so an unset key gives an empty set, for
		// example "a,,b" gives {a, b}.
		String tmp = conf.get("lol.off.topics.whitelist", "");
		whiteListTopics = new HashSet<String>();
		for (String topic : tmp.split(","))
			if (topic.length() != 0)
				whiteListTopics.add(topic);

		tmp = conf.get("lol.off.topics.blacklist", "");
		blackListTopics = new HashSet<String>();
		for (String topic : tmp.split(","))
			if (topic.length() != 0)
				blackListTopics.add(topic);

		consumerConfig=KafkaUtil.getConsumerConfig(conf, "lol-off-mirror");
	}

	private static KafkaMirror _instance = null;

	public static KafkaMirror getInstance() {
		if (_instance == null)
			_instance = new KafkaMirror(ConfUtil.getConf());
		return _instance;
	}

	/**
	 * Registers this object as the handler for topic changes, then starts the HBase writer threads
	 * that drain what the consumers enqueue.
	 */
	public void startup() throws IOException {
		// the zk watch for new topics to be added
		topicEventWatcher = new ZookeeperTopicEventWatcher(consumerConfig, this);
		HBaseWriter.getInstance().startup();

	}

	/**
	 * Stops in producer-to-consumer order: no new topic events, then no new Kafka messages, then
	 * consumer threads, and last the HBase writers, which still empty the queue before exiting.
	 */
	public void shutdown() throws IOException {
		if (topicEventWatcher != null)
			topicEventWatcher.shutdown();
		log.info("Stopped the ZK watcher for new topics, now stopping the Kafka consumers");

		if (consumerConnector != null)
			consumerConnector.shutdown();
		log.info("Stopped the kafka consumer threads for existing topics, now stopping the existing mirroring threads");

		for (ConsumerThread t : threadList) {
			t.shutdown();
		}
		log.info("Stopped all existing mirroring threads, now stopping the hbaseWriter");
		HBaseWriter.getInstance().shutdown();
		
		log.info("Successfully shutdown this Kafka mirror");
	}

	/**
	 * Compares the new list with the previous allTopics and rebuilds consumers only if a topic was
	 * added or removed. topicsToMirror is refreshed on every event either way.
	 */
	@Override
	public void handleTopicEvent(Seq<String> topicSeq) {
		Set<String> topics = new HashSet<String>();
		for (String topic : JavaConversions.asList(topicSeq)) {
			topics.add(topic);
		}
		this.topicsToMirror = filterTopics(topics);

		Set<String> addedTopics = new HashSet<String>();
		Set<String> deletedTopics = new HashSet<String>();
		for (String t : topics) {
			if (!this.allTopics.contains(t)) {
				addedTopics.add(t);
			}
		}
		for (String t : this.allTopics) {
			if (!topics.contains(t)) {
				deletedTopics.add(t);
			}
		}
		this.allTopics = topics;

		if (!addedTopics.isEmpty() || !deletedTopics.isEmpty()) {
			log.info(String.format(topicSeq.mkString(",")));
			startNewConsumerThreads();
		}
	}

	/**
	 * First shutdown the existing threads and then start the new consumer
	 * threads.
	 */
	private void startNewConsumerThreads() {

		// Returns before any teardown, so consumers from an earlier round keep running on their
		// old topics.
		if (this.topicsToMirror.isEmpty()) {
			log.info("Not starting mirroring threads (mirror topic list is empty)");
			// TODO: for source brokers with no mirror topics, should we kill the mirror?
			return;
		}

		// The connector is shut down before the threads because a ConsumerThread checks toStop
		// only after a message arrives. Ending the streams first releases threads blocked in the
		// iterator so their latch can count down.
		if (consumerConnector != null)
			consumerConnector.shutdown();
		for (ConsumerThread t : threadList) {
			t.shutdown();
		}

		// one stream per mirrored topic
		HashMap<String, Integer> m = new HashMap<String, Integer>();
		for(String s:topicsToMirror){
			m.put(s, 1);
		}

		// one consumer connector per source cluster
		consumerConnector = Consumer.createJavaConsumerConnector(consumerConfig);
		Map<String, List<KafkaMessageStream<Message>>> topicMessageStreams = consumerConnector.createMessageStreams(
				m, new MessageDecoder());

		// Each stream gets its own thread, numbered from 0 within its topic.
		for (Map.Entry<String, List<KafkaMessageStream<Message>>> e : topicMessageStreams.entrySet()) {
			String topic = e.getKey();
			int i = 0;
			for (KafkaMessageStream<Message> s : e.getValue()) {
				ConsumerThread t = new ConsumerThread(s, topic, i++);
				t.start();
				threadList.add(t);
			}
		}
	}

	/**
	 * An exact whitelist match wins over the blacklist. Blacklist entries are regexes matched
	 * against the whole name, and an empty whitelist then allows everything else. With an empty
	 * whitelist and blacklist "test.*", "test.hbase" is denied and "nginx" allowed; with whitelist
	 * {a}, "b" is denied.
	 */
	private boolean isTopicAllowed(String topic) {
		if (whiteListTopics.contains(topic))
			return true;
		for (String regex : blackListTopics) {
			if (topic.matches(regex))
				return false;
		}
		if (whiteListTopics.isEmpty())
			return true;
		return false;
	}

	/**
	 * Returns the subset of topics that should be mirrored.
	 */
	private Set<String> filterTopics(Set<String> ts) {
		Set<String> topics = new HashSet<String>();
		for (String topic : ts) {
			if (isTopicAllowed(topic))
				topics.add(topic);
		}
		return topics;
	}

	private class ConsumerThread extends Thread {
		private Logger log = Logger.getLogger(ConsumerThread.class);
		CountDownLatch shutdownComplete = new CountDownLatch(1);

		KafkaMessageStream<Message> stream;
		String name;
		volatile boolean toStop = false;

		public ConsumerThread(KafkaMessageStream<Message> s, String topic, int id) {
			this.stream = s;
			// The topic is used as the format string, so id appears in the name only if the topic
			// contains a format specifier.
			this.name = String.format(topic, id);
			this.setName(name);
			this.setDaemon(false);
		}

		@Override
		public void run() {
			log.info("Starting mirroring thread " + this.name);
			try {
				HBaseWriter hbw = HBaseWriter.getInstance();
				// Ends when the stream ends, an exception occurs, or toStop is seen after a
				// message has been queued. hbw.write blocks while the HBase queue is full, which
				// slows consumption.
				for (Message m : stream) {
					hbw.write(m);
					long count = KafkaMirror.count.incrementAndGet();
					if (count % 100000 == 0)
						log.info("mirrored message count :" + count);
					if (toStop)
						break;
				}
			} catch (Exception e) {
				log.error(this.name + " stream unexpectedly exited", e);
			} finally {
				shutdownComplete.countDown();
				log.info("stop mirroring thread " + this.name);
			}
		}

		/**
		 * Waits until run() has exited; the finally block guarantees the countdown even when the
		 * stream fails.
		 */
		public void shutdown() {
			try {
				this.toStop = true;
				this.shutdownComplete.await();
			} catch (Exception e) {
				log.error(String.format(this.name));

			}
		}
	}//End Consumer Thread

	/**
	 * 
	 * Help commands:
	 * 
	 * shutdown close help
	 */
	static class KafkaMirrorControlSocket extends ControlSocketListener {

		KafkaMirror km = null;

		public KafkaMirrorControlSocket(KafkaMirror km) {
			super(ConfUtil.getConf().getInt("lol.off.mirror.control.port", 9094));
			this.km = km;
		}

		@Override
		public void doProcessCommand(String cmd, PrintStream out, Socket connection) throws IOException {
			// Only the first whitespace-separated word is used, compared case-insensitively.
			String words[] = cmd.split("\\s+");

			if (words[0].equalsIgnoreCase("help")) {
				out.println("you're talking to a KafkaMirror.  Commands available: ");
				out.println("shutdown -- shutdown this KafkaMirror");
				out.println("close -- close this connection");
				out.println("help -- print this message");
				out.println("\t Command names are case-blind.");

			} else if (words[0].equalsIgnoreCase("close")) {
				connection.close();

			} else if (words[0].equalsIgnoreCase("shutdown")) {
				// Stops the whole mirror before closing this connection and then the listener
				// itself.
				km.shutdown();
				connection.close();
				this.shutdown();

			} else {
				KafkaMirror.log.warn("unknown command " + words[0]);
				out.println("unknown command " + words[0]);
				out.println("say 'help' for a list of legal commands");
			}
		}

	}

	/**
	 * run() is called on the main thread, which then serves control commands until a shutdown
	 * command stops the listener.
	 */
	public static void main(String[] args) throws IOException {
		DaemonWatcher.createInstance("Mirror");
		KafkaMirror km = getInstance();
		km.startup();

		KafkaMirrorControlSocket kmcs = new KafkaMirrorControlSocket(km);
		kmcs.run();
	}
}
