/*
 * Checks where ConfUtil.getConf() reads lol-conf.xml from. With no LOL_CONF_DIR it reads conf/
 * under the working directory. With LOL_CONF_DIR set it reads that folder, or the classpath when
 * the folder is missing. On the classpath it also finds a folder whose path holds a space.
 * freshConf nulls ConfUtil's static configuration field by reflection so that getConf loads anew,
 * then puts the old value back.
 */
package com.dorsalio.lol.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Test;

public class ConfUtilTest {

	private static Configuration freshConf() throws Exception {
		Field cached = ConfUtil.class.getDeclaredField("configuration");
		cached.setAccessible(true);
		Configuration saved = (Configuration) cached.get(null);
		cached.set(null, null);
		try {
			return ConfUtil.getConf();
		} finally {
			cached.set(null, saved);
		}
	}

	private static void writeConf(File dir, String zk) throws Exception {
		dir.mkdirs();
		try (FileWriter out = new FileWriter(new File(dir, "lol-conf.xml"))) {
			out.write("<configuration><property><name>lol.kafka.zk.connect</name><value>" + zk + "</value></property></configuration>");
		}
	}

	@After
	public void clear() {
		System.clearProperty("LOL_CONF_DIR");
	}

	@Test
	public void readsHomeConfDirThenClasspath() throws Exception {
		// LOL_HOME is unset in tests: the home is the working directory, whose conf/ holds the file
		assertEquals("localhost:2181", freshConf().get("lol.kafka.zk.connect"));
		// Configuration.toString names the resources it loaded, so this checks which file was
		// read, not only the value it gave.
		assertTrue(freshConf().toString().contains(new File("conf/lol-conf.xml").getAbsolutePath()));
		assertEquals(new File("var").getAbsolutePath(), freshConf().get("agent.checkpoint.dir"));

		File dir = new File("target/confutil");
		writeConf(dir, "zk.test:1");
		System.setProperty("LOL_CONF_DIR", dir.getPath());
		assertEquals("zk.test:1", freshConf().get("lol.kafka.zk.connect"));

		// A folder that does not exist sends the lookup to the classpath copy in target/classes,
		// not back to conf/.
		System.setProperty("LOL_CONF_DIR", "target/no-such-dir");
		Configuration fromClasspath = freshConf();
		assertEquals("localhost:2181", fromClasspath.get("lol.kafka.zk.connect"));
		assertTrue(fromClasspath.toString().contains(new File("target/classes/lol-conf.xml").getAbsolutePath()));

		// the classpath's copy in a folder whose path holds a space, read by a fresh ConfUtil
		File spaced = new File("target/conf util");
		writeConf(spaced, "zk.space:2");
		List<URL> path = new ArrayList<URL>();
		// This entry comes first on the path, so its lol-conf.xml is found before the one in
		// target/classes. Its URL carries the space escaped.
		path.add(spaced.toURI().toURL());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			path.add(new File(entry).toURI().toURL());
		// With the platform loader as parent, the application class path is not reached by
		// delegation. This loader therefore defines a second ConfUtil with its own static state.
		try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Object conf = loader.loadClass(ConfUtil.class.getName()).getMethod("getConf").invoke(null);
			assertEquals("zk.space:2", conf.getClass().getMethod("get", String.class).invoke(conf, "lol.kafka.zk.connect"));
		}
	}
}
