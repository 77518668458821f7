/*
 * Creates four named log4j loggers once, when the class loads, and shares them as public static
 * fields.
 */
package pl.com.norsalix.med.utils;

import org.apache.log4j.Logger;

public class AbstractLoggers {

	public static Logger perfLogger = Logger.getLogger("PERF");
	public static Logger forceLogger = Logger.getLogger("FORCE");
	public static Logger dialogLogger =Logger.getLogger("DIALOG");
	public static Logger mailLogger = Logger.getLogger("EMAIL");
}
