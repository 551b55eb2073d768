/*
 * Builds one Hadoop Configuration for lol on the first call to getConf, caches it in a static
 * field and returns that same instance on every later call. The conf directory comes from the
 * LOL_CONF_DIR system property, or else the conf folder under the LOL_HOME environment variable;
 * when LOL_HOME is unset, the empty name resolves to the working directory.
 */
package com.dorsalio.lol.util;

import java.io.File;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * 
 * Get the configuration of lol.
 *
 */
public class ConfUtil {
	
	private static Logger log = Logger.getLogger(ConfUtil.class);
	
	/**
	 * Stays null until the first getConf call fills it.
	 */
	private static Configuration configuration = null;
	
	/**
	 * Define the path of configuration file and read it.
	 * @return
	 * the configuration 
	 * 
	 */
	public static Configuration getConf() {
		
		if(configuration == null)
		{
			Configuration conf = new Configuration();

		    String lolHomeName =  System.getenv("LOL_HOME");
		    if (lolHomeName == null) {
		      lolHomeName = "";
		    }
		    File lolHome = new File(lolHomeName).getAbsoluteFile();
			log.debug("Config - LOL_HOME: [" + lolHome.toString() + "]");
			
		    String lolConfName = System.getProperty("LOL_CONF_DIR");
		    File lolConfDir;
		    if (lolConfName != null) {
		      lolConfDir = new File(lolConfName).getAbsoluteFile();
		    } else {
		      lolConfDir = new File(lolHome, "conf");
		    }
		    log.debug("Config - LOL_CONF_DIR: [" + lolConfDir.toString() + "]");

		    // Look for lol-conf.xml in conf dir, and fall back to
		    // lol-conf.xml in classpath if it is not there.
		    File conffile = new File(lolConfDir, "lol-conf.xml");
		    
		    // The classpath copy is used only when the conf directory has no lol-conf.xml; the
		    // file path is still added below either way.
		    if (!conffile.exists()) {
		      URL url = ConfUtil.class.getClassLoader().getResource("lol-conf.xml");
		      if (url != null) {
		        conf.addResource(url);
		      }
		    }
		    conf.addResource(new Path(conffile.getAbsolutePath()));
		    
		    // Fills in a default only when the loaded resources do not set it; with LOL_HOME set
		    // to /opt/lol, this gives /opt/lol/var.
		    if (conf.get("agent.checkpoint.dir") == null) {
		      conf.set("agent.checkpoint.dir", 
		               new File(lolHome, "var").getAbsolutePath());
		    }
		    // Always overwritten, unlike the checkpoint directory, so any value in lol-conf.xml is
		    // replaced.
		    conf.set("agent.initial_adaptors",
		             new File(lolConfDir, "initial_adaptors").getAbsolutePath());
		    
		    configuration = conf;
		}
		return configuration;
		
	}

	
	
}
