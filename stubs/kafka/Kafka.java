/*
 * Stand-in for the Kafka 0.7 broker: main(server.properties) serves produce, fetch and offset
 * requests from the stand-in clients. A topic-partition is the file <log.dir>/<topic>-<partition>
 * of records (4-byte length, 4-byte CRC32, payload); an offset is a byte position in it.
 */
package kafka;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.javaapi.message.ByteBufferMessageSet;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;

public class Kafka {
	public static final int PRODUCE = 0, FETCH = 1, OFFSETS = 2;
	private static Logger log = Logger.getLogger(Kafka.class);

	private final String brokerId;
	private final File logDir;
	private final int numPartitions;
	private final ZkClient zk;
	private final Map<String, RandomAccessFile> logs = new HashMap<String, RandomAccessFile>();
	private int nextPartition = 0;

	private Kafka(Properties props) {
		brokerId = props.getProperty("brokerid");
		logDir = new File(props.getProperty("log.dir"));
		logDir.mkdirs();
		numPartitions = Integer.parseInt(props.getProperty("num.partitions", "1"));
		zk = ZkUtils.connect(props.getProperty("zk.connect"));
	}

	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		Kafka kafka = new Kafka(props);
		ServerSocket server = new ServerSocket(Integer.parseInt(props.getProperty("port")));
		String host = InetAddress.getLocalHost().getHostAddress();
		String path = "/brokers/ids/" + kafka.brokerId;
		kafka.zk.createPersistent("/brokers/ids", true);
		kafka.zk.delete(path);
		kafka.zk.createEphemeral(path, host + "-" + System.currentTimeMillis() + ":" + host + ":" + server.getLocalPort());
		log.info("broker " + kafka.brokerId + " serving on port " + server.getLocalPort());
		while (true) {
			final Socket socket = server.accept();
			Thread t = new Thread(() -> kafka.serve(socket), "kafka-" + socket.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			for (int type; (type = in.read()) >= 0; out.flush()) {
				String topic = in.readUTF();
				int partition = in.readInt();
				if (type == PRODUCE) {
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					out.writeLong(append(topic, partition, payload));
				} else if (type == FETCH) {
					long offset = in.readLong();
					byte[] bytes = read(topic, partition, offset, in.readInt());
					out.writeInt(bytes.length);
					out.write(bytes);
				} else {
					long time = in.readLong();
					RandomAccessFile file = log(topic, partition, false);
					out.writeInt(1);
					// Any time other than -1 gives offset 0 here, while for a real timestamp Kafka
					// 0.7 returns the start offsets of log segments older than it.
					out.writeLong(time == -1 && file != null ? file.length() : 0);
				}
			}
		} catch (IOException e) {
			log.warn("connection closed: " + e);
		}
	}

	private synchronized RandomAccessFile log(String topic, int partition, boolean create) throws IOException {
		File file = new File(logDir, topic + "-" + partition);
		RandomAccessFile log = logs.get(file.getName());
		if (log == null && (create || file.exists())) {
			log = new RandomAccessFile(file, "rw");
			logs.put(file.getName(), log);
		}
		return log;
	}

	private synchronized long append(String topic, int partition, byte[] payload) throws IOException {
		String path = "/brokers/topics/" + topic + "/" + brokerId;
		if (!zk.exists(path)) {
			zk.createPersistent("/brokers/topics/" + topic, true);
			zk.createPersistent(path, String.valueOf(numPartitions));
		}
		if (partition < 0)
			partition = nextPartition++ % numPartitions;
		RandomAccessFile log = log(topic, partition, true);
		long offset = log.length();
		log.seek(offset);
		log.writeInt(payload.length);
		log.writeInt((int) ByteBufferMessageSet.checksum(payload));
		log.write(payload);
		return offset;
	}

	/** Whole records from offset on, at most maxSize bytes. */
	private synchronized byte[] read(String topic, int partition, long offset, int maxSize) throws IOException {
		RandomAccessFile log = log(topic, partition, false);
		// An offset past the end gives an empty set here, where Kafka 0.7 answers with an
		// out-of-range error.
		if (log == null || offset >= log.length())
			return new byte[0];
		byte[] bytes = new byte[(int) Math.min(maxSize, log.length() - offset)];
		log.seek(offset);
		log.readFully(bytes);
		int valid = new ByteBufferMessageSet(ByteBuffer.wrap(bytes), offset).validBytes();
		return valid == bytes.length ? bytes : java.util.Arrays.copyOf(bytes, valid);
	}
}
