package org.cyreno.util.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The project's logging front: one commons-logging logger ("cyreno"), so it goes wherever the
 * host's log4j configuration sends it. Never throws.
 */
public class LogUtil {

	private static final Log log = LogFactory.getLog("cyreno");

	public static void debug(String msg) {
		log.debug(msg);
	}

	public static void info(String msg) {
		log.info(msg);
	}

	public static void warn(String msg) {
		log.warn(msg);
	}

	public static void warn(Throwable t) {
		log.warn(t.getMessage(), t);
	}

	public static void error(String msg) {
		log.error(msg);
	}

	public static void error(Throwable t) {
		log.error(t.getMessage(), t);
	}
}
