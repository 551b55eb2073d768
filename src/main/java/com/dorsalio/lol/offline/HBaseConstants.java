/*
 * Holds shared settings for the HBase code; HBaseStorage reads TABLENAME in its constructor, so a
 * change applies only to instances made afterwards.
 */
package com.dorsalio.lol.offline;

import java.text.SimpleDateFormat;

public class HBaseConstants {

	/** The table that holds the messages; a setting that tools such as HBaseWriter.main change. */
	public static String TABLENAME = "lol";

	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
}
