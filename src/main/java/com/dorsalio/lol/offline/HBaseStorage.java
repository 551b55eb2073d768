/*
 * Stores Messages in HBase and reads them back, one topic at a time, in time order. The
 * constructor creates the table when it is absent and turns auto-flush off, so insertMessage only
 * buffers puts and close sends what remains. Each row holds the message's serialized bytes in the
 * single cell m:m. scanMessage pages forward from the last message a caller already has, and
 * deleteMessages removes every row of one topic.
 */
package com.dorsalio.lol.offline;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.util.ConfUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Messages in the HBase table HBaseConstants.TABLENAME, one row each, keyed by topic, a 0 byte,
 * the created time, then ip address, source and offset; a topic's rows sort by time.
 */
public class HBaseStorage {

	private static final byte[] FAMILY = Bytes.toBytes("m");

	private HTable table;

	public HBaseStorage() throws IOException {
		Configuration conf = HBaseConfiguration.create(ConfUtil.getConf());
		HBaseAdmin admin = new HBaseAdmin(conf);
		try {
			if (!admin.tableExists(HBaseConstants.TABLENAME)) {
				HTableDescriptor desc = new HTableDescriptor(HBaseConstants.TABLENAME);
				desc.addFamily(new HColumnDescriptor(FAMILY));
				admin.createTable(desc);
			}
		} catch (TableExistsException e) {
			// made meanwhile by another writer
		} finally {
			admin.close();
		}
		table = new HTable(conf, HBaseConstants.TABLENAME);
		table.setAutoFlush(false);
	}

	/**
	 * The key is the topic bytes, a 0 byte, then the time as 8 big-endian bytes. The 0 byte keeps
	 * one topic's key range apart from that of a topic whose name extends it, and non-negative
	 * times sort numerically.
	 */
	private static byte[] topicKey(String topic, long time) {
		return Bytes.add(Bytes.toBytes(topic), new byte[1], Bytes.toBytes(time));
	}

	/**
	 * Appending ip address, source and offset after the time keeps apart the rows of messages that
	 * share a topic and a time.
	 */
	private static byte[] rowKey(Message m) {
		return Bytes.add(topicKey(m.getTopic(), m.getCreatedTime()),
				Bytes.add(Bytes.toBytes(m.getIpAddress()), Bytes.toBytes(m.getSource())), Bytes.toBytes(m.getOffset()));
	}

	public HTable getTable() {
		return table;
	}

	/** Buffers the puts; the table's write buffer decides when they are sent. */
	public void insertMessage(List<Message> messages) throws IOException {
		List<Put> puts = new ArrayList<Put>();
		for (Message m : messages) {
			Put put = new Put(rowKey(m));
			put.add(FAMILY, FAMILY, m.serialize());
			puts.add(put);
		}
		table.put(puts);
	}

	/**
	 * Up to max messages of last's topic stored after last and before endTime; Long.MIN_VALUE,
	 * whose bytes sort after every other time, means no end.
	 */
	public List<Message> scanMessage(Message last, long endTime, int max) throws IOException {
		// Adding a 0 byte to last's key gives the smallest key after it, so last itself is
		// skipped, and the stop key is exclusive. For example, with rows at 1000, 2000 and 3000, a
		// scan from the 1000 message to endTime 3000 returns only the 2000 one.
		Scan scan = new Scan(Bytes.add(rowKey(last), new byte[1]), topicKey(last.getTopic(), endTime));
		scan.setCaching(max);
		List<Message> messages = new ArrayList<Message>();
		ResultScanner scanner = table.getScanner(scan);
		try {
			// The size check ends the loop once max messages are taken, even when the scanner
			// holds more rows.
			for (Result r = scanner.next(); r != null && messages.size() < max; r = scanner.next())
				messages.add(MessageFactory.getInstance().createMessageFrom(r.value()));
		} finally {
			scanner.close();
		}
		return messages;
	}

	public void deleteMessages(String topic) throws IOException {
		byte[] prefix = Bytes.add(Bytes.toBytes(topic), new byte[1]);
		// The range from topic plus byte 0 to topic plus byte 1 covers exactly the keys that begin
		// with the topic and a 0 byte, at any time.
		ResultScanner scanner = table.getScanner(new Scan(prefix, Bytes.add(Bytes.toBytes(topic), new byte[] { 1 })));
		List<Delete> deletes = new ArrayList<Delete>();
		try {
			for (Result r : scanner)
				deletes.add(new Delete(r.getRow()));
		} finally {
			scanner.close();
		}
		table.delete(deletes);
	}

	public void close() throws IOException {
		table.close();
	}
}
