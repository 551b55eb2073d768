/*
 * Writes the current pid and a newline, creating the directory when needed. The file is deleted
 * only at normal JVM exit, so while it exists it marks a running daemon.
 */
package com.dorsalio.lol.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Records a daemon's process id in <agent.checkpoint.dir>/<name>.pid while it runs.
 */
public class DaemonWatcher {

	public static void createInstance(String name) throws IOException {
		File dir = new File(ConfUtil.getConf().get("agent.checkpoint.dir"));
		dir.mkdirs();
		File pidFile = new File(dir, name + ".pid");
		try (FileWriter out = new FileWriter(pidFile)) {
			out.write(ProcessHandle.current().pid() + "\n");
		}
		pidFile.deleteOnExit();
	}
}
