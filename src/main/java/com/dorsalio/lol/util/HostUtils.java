/*
 * Resolves the local host through InetAddress.getLocalHost on each call; a failure to resolve is
 * logged as a warning and never reaches the caller.
 */
package com.dorsalio.lol.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class HostUtils {

	private static Logger log = Logger.getLogger(HostUtils.class);

	/**
	 * This host's IP address as text; the loopback address when the host name does not resolve.
	 */
	public static String ipaddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.warn("can not resolve local host", e);
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
