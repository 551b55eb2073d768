/*
 * Tails one Kafka topic from its newest data across every broker and partition, printing messages
 * to standard output merged by creation time. main first finds the latest offset of each partition
 * and retries every three seconds until some partition holds data. It then alternates forever
 * between fetching for partitions whose buffers ran dry and printing the earliest buffered message
 * across all partitions. Offsets are byte positions that advance by each fetch's valid bytes.
 */
package com.dorsalio.lol.mq;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.mq.kafka.KafkaUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Queue;

import kafka.api.FetchRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.javaapi.message.ByteBufferMessageSet;
import kafka.message.MessageAndOffset;

import org.apache.log4j.Logger;

/**
 * LatestConsumer 用于动态跟踪查看某个topic的所有message
 */
public class LatestConsumer {

	private static Logger log = Logger.getLogger(LatestConsumer.class);

	/**
	 * Copies the payload's remaining bytes and decodes them as a Thrift-serialized Message.
	 */
	private static Message getMessage(kafka.message.Message message) {
		ByteBuffer buffer = message.payload();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return MessageFactory.getInstance().createMessageFrom(bytes);
	}

	private static void printMessages(ByteBufferMessageSet messageSet) {
		for (MessageAndOffset messageAndOffset : messageSet) {
			System.out.println(getMessage(messageAndOffset.message()));
		}
	}

	/**
	 * Per-partition cursor: offset is the next byte position to fetch, messages holds decoded
	 * messages not yet printed, and nodata marks a last fetch that returned no bytes.
	 */
	static class ConsumerWrapper {
		SimpleConsumer sc;
		long offset;
		String topic;
		int partition;
		String broker;
		Queue<Message> messages;
		boolean nodata;
	}

	public static void main(String[] args) throws InterruptedException {
		// 检查参数
		
		if (args.length != 1) {
			System.out.println("usage: cmd <topic>");
			return;
		}

		String topic = args[0];

		Properties props = new Properties();
		props.put("zk.connect", "192.168.1.123:2181");
		props.put("zk.connectiontimeout.ms", "1000000");
		props.put("groupid", "tail");

		int soTimeout = 100000;
		// Upper bound in bytes for one fetch; 1048576 is 1 MiB.
		int maxsize = 1048576;
		// kafka消费者

		log.debug("starting...");
		final List<ConsumerWrapper> lists = new ArrayList<ConsumerWrapper>();
		Map<String, SimpleConsumer> consumers = KafkaUtil.getConsumers(topic,
				soTimeout, maxsize);
		Map<String, Queue<Message>> messageMap = new HashMap<String, Queue<Message>>();

		while (true) {
			for (Map.Entry<String, SimpleConsumer> e : consumers.entrySet()) {

				String broker = e.getKey();
				SimpleConsumer sc = e.getValue();
				int partitionNum = KafkaUtil.getPartitionNum(topic, broker);
				for (int i = 0; i < partitionNum; i++) {

					// -1 requests the latest offsets
					long[] offsets = sc.getOffsetsBefore(topic, i,
							-1L, 10);
					// The largest returned offset wins; for example, offsets {4096, 0} give 4096.
					// A result of 0 means the partition has no data, so it gets no cursor.
					long offset = 0;
					for (long l : offsets) {
						if (l > offset)
							offset = l;
					}
					if (offset != 0) {
						ConsumerWrapper cw = new ConsumerWrapper();
						cw.offset = offset;
						cw.topic = topic;
						cw.sc = sc;
						cw.partition = i;
						cw.broker = broker;
						cw.messages = new LinkedList<Message>();
						lists.add(cw);
						}
				}
			}
			
			// The outer loop repeats only while no partition has data; once cursors exist, the
			// fetch-and-print loop below never exits.
			if (lists.size() == 0) {
				log.info("no data for this topic, try again...");
				Thread.sleep(3000);
				continue;
			}
			int fetchCount = 1;
			while (true) {
				for (Iterator<ConsumerWrapper> it = lists.iterator(); it
						.hasNext();) {
					ConsumerWrapper cw = it.next();
					// Only drained partitions are fetched, so each buffer is emptied by printing
					// before its partition is read again.
					if (cw.messages.size() == 0) {
						int partition = cw.partition;
						FetchRequest req = new FetchRequest(topic, partition,
								cw.offset, maxsize);
						ByteBufferMessageSet messageSet = cw.sc.fetch(req);

						try {
							messageSet.validate();
						} catch (Exception e) {
							log.warn("got invalid messageSet ,broker:"
									+ cw.broker + " partition:" + partition);
							// Skipping leaves the offset unchanged, so the same range is requested
							// again next round.
							continue;
						}
						if (messageSet.validBytes() < 0) {
							log.warn("got messageSet valid bytes less than 0 ,broker:"
									+ cw.broker + " partition:" + partition);
							continue;
						}
						if (messageSet.validBytes() == 0) {
							log.debug("got messageSet valid bytes  0 ,broker:"
									+ cw.broker + " partition:" + partition);
							cw.nodata = true;
						} else
						{
							cw.nodata = false;
							for (MessageAndOffset messageAndOffset : messageSet) {
								cw.messages.add(getMessage(messageAndOffset
										.message()));
							}
							// Example: offset 5000 with 1200 valid bytes moves the next fetch to
							// 6200.
							cw.offset += messageSet.validBytes();
						}
						log.debug("[" + fetchCount + "]" + "[" + cw.topic + "]"
								+ "[" + cw.broker + "]" + "[" + partition + "]"
								+ "[" + cw.offset + "]" + "[" + messageSet.validBytes() + "]");
					}
				}
				fetchCount++;
				// print buffered messages in order until a partition needs fetching
				while (true) {
					ConsumerWrapper cc = null;
					for (int i=0;i<lists.size();i++) {
						ConsumerWrapper cw = lists.get(i);
						// Partitions that are empty and returned nothing on their last fetch stay
						// out of the merge until they are fetched again.
						if(cw.messages.size()==0 && cw.nodata)
							continue;
						
						
						// A drained partition that may still have data is fetched before anything more is printed.
						if (cw.messages.size() == 0) {
							cc = null;
							break;
						}
						if (cc == null) {
							cc = cw;
						} else {
							// Keeps the partition whose head message sorts first under less.
							if (less(cw.messages.peek(), cc.messages.peek())) {
								cc = cw;
							}
						}
					}

					if (cc != null) {
						System.out.println(cc.messages.poll());
					} else {
						// Either nothing is left to print or a partition needs data, so pause a
						// second and go back to fetching.
						Thread.sleep(1000);
						break;
					}
				}
			}
		}
	}

	//ipaddress,source相同,则offset从小到大,大方便查看
	//否则按时间从小到大
	private static boolean less(Message peek, Message peek2) {
		// Example: equal times from the same IP address and source with offsets 10 and 20 return
		// true. Equal times from different origins always return true, so in the merge the later
		// partition in the list wins the tie.
		if (peek.getCreatedTime() < peek2.getCreatedTime())
			return true;
		else if (peek.getCreatedTime() == peek2.getCreatedTime()) {
			if (Objects.equals(peek.getIpAddress(), peek2.getIpAddress())
					&& Objects.equals(peek.getSource(), peek2.getSource())) {
				if (peek.getOffset() < peek2.getOffset())
					return true;
				return false;
			} else
				return true;
		}
		return false;
	}

}
