/*
 * Stand-in for Kafka 0.7's SimpleConsumer: one connection to a stand-in broker (kafka.Kafka),
 * opened on first use and again after a failure. The producer stand-in sends through it too.
 */
package kafka.javaapi.consumer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import kafka.Kafka;
import kafka.api.FetchRequest;
import kafka.javaapi.message.ByteBufferMessageSet;

public class SimpleConsumer {
	private final String host;
	private final int port;
	private final int soTimeout;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/**
	 * bufferSize is ignored here, while Kafka 0.7 uses it for the socket's receive buffer.
	 */
	public SimpleConsumer(String host, int port, int soTimeout, int bufferSize) {
		this.host = host;
		this.port = port;
		this.soTimeout = soTimeout;
	}

	public synchronized ByteBufferMessageSet fetch(FetchRequest request) {
		try {
			request(Kafka.FETCH, request.topic, request.partition).writeLong(request.offset);
			out.writeInt(request.maxSize);
			out.flush();
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return new ByteBufferMessageSet(ByteBuffer.wrap(bytes), request.offset);
		} catch (IOException e) {
			throw failed(e);
		}
	}

	public synchronized long[] getOffsetsBefore(String topic, int partition, long time, int maxNumOffsets) {
		try {
			request(Kafka.OFFSETS, topic, partition).writeLong(time);
			out.flush();
			long[] offsets = new long[Math.min(in.readInt(), maxNumOffsets)];
			for (int i = 0; i < offsets.length; i++)
				offsets[i] = in.readLong();
			return offsets;
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/** Appends one payload to the partition (-1: the broker picks one) and returns its offset. */
	public synchronized long send(String topic, int partition, byte[] payload) {
		try {
			request(Kafka.PRODUCE, topic, partition).writeInt(payload.length);
			out.write(payload);
			out.flush();
			return in.readLong();
		} catch (IOException e) {
			throw failed(e);
		}
	}

	private DataOutputStream request(int type, String topic, int partition) throws IOException {
		if (socket == null) {
			socket = new Socket(host, port);
			socket.setSoTimeout(soTimeout);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}
		out.writeByte(type);
		out.writeUTF(topic);
		out.writeInt(partition);
		return out;
	}

	private RuntimeException failed(IOException e) {
		close();
		return new RuntimeException("request to broker " + host + ":" + port + " failed", e);
	}

	public synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}
}
