/*
 * Serves a plain-text control channel. run blocks the calling thread, accepting one client at a
 * time, and passes each trimmed line to the subclass's doProcessCommand together with a
 * PrintStream back to that client. shutdown, called from another thread or from inside a command,
 * sets the flag and closes the server socket. That makes the blocked accept throw, after which the
 * closing check skips the warning and run returns.
 */
package com.dorsalio.lol.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Takes commands, one a line, on a TCP port, one connection at a time.
 */
public abstract class ControlSocketListener {

	private static Logger log = Logger.getLogger(ControlSocketListener.class);

	private final int port;
	private volatile boolean closing = false;
	private ServerSocket server;

	public ControlSocketListener(int port) {
		this.port = port;
	}

	public abstract void doProcessCommand(String cmd, PrintStream out, Socket connection) throws IOException;

	/**
	 * Accepts connections and hands each line to doProcessCommand, until shutdown.
	 */
	public void run() throws IOException {
		server = new ServerSocket(port);
		log.info("listening for commands on port " + port);
		while (!closing) {
			try (Socket connection = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				PrintStream out = new PrintStream(connection.getOutputStream(), true);
				// A command may close the connection to end the session; the loop then stops
				// reading and run goes back to accept.
				for (String cmd = in.readLine(); cmd != null && !connection.isClosed(); cmd = in.readLine())
					doProcessCommand(cmd.trim(), out, connection);
			} catch (IOException e) {
				if (!closing)
					log.warn("control connection failed", e);
			}
		}
	}

	public void shutdown() {
		closing = true;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			log.warn("failed to close control socket", e);
		}
	}
}
