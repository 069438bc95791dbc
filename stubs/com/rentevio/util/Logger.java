/*
 * Stand-in for the maker's logging class com.rentevio.util.Logger, which no package registry
 * serves. It hands each message to log4j 1.2 or to standard error, and keeps the most recent
 * messages for the servlet's /log page.
 */
package com.rentevio.util;

import java.util.LinkedList;

import org.apache.log4j.Level;

public class Logger {

	private static final int HTML_LOG_SIZE = 500;
	private static final LinkedList<String> recent = new LinkedList<String>();
	private static volatile boolean useLog4j = false;

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/**
	 * "log4j" sends the messages of every logger, those already made included, to log4j; any
	 * other value sends them to standard error.
	 */
	public static void setLoggerType(String type) {
		useLog4j = "log4j".equals(type);
	}

	/**
	 * The most recent messages, oldest first, HTML-escaped and joined with &lt;br&gt;.
	 */
	public static String getHTMLLog() {
		StringBuilder html = new StringBuilder();
		synchronized (recent) {
			for (String line : recent) {
				html.append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("<br>");
			}
		}
		return html.toString();
	}

	public void trace(String message) {
		log(Level.TRACE, message, null);
	}

	public void debug(String message) {
		log(Level.DEBUG, message, null);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void warn(String message) {
		log(Level.WARN, message, null);
	}

	public void error(String message) {
		log(Level.ERROR, message, null);
	}

	public void error(String message, Throwable throwable) {
		log(Level.ERROR, message, throwable);
	}

	private void log(Level level, String message, Throwable throwable) {
		String line = level + " " + name + " - " + message + (throwable == null ? "" : " " + throwable);
		synchronized (recent) {
			recent.add(line);
			if (recent.size() > HTML_LOG_SIZE) {
				recent.removeFirst();
			}
		}
		if (useLog4j) {
			org.apache.log4j.Logger.getLogger(name).log(level, message, throwable);
		}
		else {
			System.err.println(line);
			if (throwable != null) {
				throwable.printStackTrace();
			}
		}
	}
}
