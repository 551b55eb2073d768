package com.dorsalio.lol.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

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

	@After
	public void clear() {
		System.clearProperty("LOL_CONF_DIR");
	}

	@Test
	public void readsHomeConfDirThenClasspath() throws Exception {
		// LOL_HOME is unset in tests: the home is the working directory, whose conf/ holds the file
		assertEquals("localhost:2181", freshConf().get("lol.kafka.zk.connect"));
		assertTrue(freshConf().toString().contains(new File("conf/lol-conf.xml").getAbsolutePath()));
		assertEquals(new File("var").getAbsolutePath(), freshConf().get("agent.checkpoint.dir"));

		File dir = new File("target/confutil");
		dir.mkdirs();
		try (FileWriter out = new FileWriter(new File(dir, "lol-conf.xml"))) {
			out.write("<configuration><property><name>lol.kafka.zk.connect</name><value>zk.test:1</value></property></configuration>");
		}
		System.setProperty("LOL_CONF_DIR", dir.getPath());
		assertEquals("zk.test:1", freshConf().get("lol.kafka.zk.connect"));

		System.setProperty("LOL_CONF_DIR", "target/no-such-dir");
		Configuration fromClasspath = freshConf();
		assertEquals("localhost:2181", fromClasspath.get("lol.kafka.zk.connect"));
		assertTrue(fromClasspath.toString().contains(new File("target/classes/lol-conf.xml").getAbsolutePath()));
	}
}
