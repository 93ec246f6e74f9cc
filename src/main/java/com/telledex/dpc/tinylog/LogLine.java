/*
 * Holds one log entry as display-ready values: a tinylog LogEntry is flattened once into strings,
 * with the timestamp and thread already formatted, plus the level and throwable. toString renders
 * them with or without a header. The fields are final, so a LogLine built on one thread can be
 * rendered on another.
 */
package com.telledex.dpc.tinylog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.tinylog.Level;
import org.tinylog.core.LogEntry;
import org.tinylog.runtime.Timestamp;

public final class LogLine {
	private final Level level;
	private final String message;
	private final String timestamp;
	private final String thread;
	private final String classname;
	private final String methodname;
	private final Throwable throwable;

	/**
	 * Create a LogLine representation used for displaying in an array adapter.
	 */
	public LogLine(Level level, String message, String timestamp, String thread, String classname, String methodname,
			Throwable throwable) {
		this.level = level;
		this.message = message;
		this.timestamp = timestamp;
		this.thread = thread;
		this.classname = classname;
		this.methodname = methodname;
		this.throwable = throwable;
	}

	/**
	 * Create a LogLine from a tinylog log entry.
	 */
	public LogLine(LogEntry logEntry) {
		// Each field is null-guarded separately, so a null entry gives a LogLine whose fields are
		// all null. The thread is stored as its toString() text.
		this(logEntry != null ? logEntry.getLevel() : null, logEntry != null ? logEntry.getMessage() : null,
				logEntry != null && logEntry.getTimestamp() != null ? formatTime(logEntry.getTimestamp()) : null,
				(logEntry != null && logEntry.getThread() != null ? logEntry.getThread().toString() : null),
				logEntry != null ? logEntry.getClassName() : null, logEntry != null ? logEntry.getMethodName() : null,
				logEntry != null ? logEntry.getException() : null);
	}

	// Formats the timestamp for display
	private static String formatTime(Timestamp timestamp) {
		// Each call creates its own formatter, so no SimpleDateFormat is shared between threads.
		// Locale.US keeps the digits ASCII, and the output has millisecond precision.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(timestamp.toDate());
	}

	public String getClassname() {
		return this.classname;
	}

	public Throwable getException() {
		return throwable;
	}

	public Level getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public String getMethodname() {
		return methodname;
	}

	public String getThread() {
		return thread;
	}

	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return toString(true);
	}

	public String toString(boolean logHeader) {
		StringBuilder sb = new StringBuilder();
		if (logHeader) {
			// The header reads "timestamp [LEVEL] thread class.method :" and the message follows
			// the colon with no space. A null field prints as the text null.
			sb.append(timestamp); 
			sb.append(" ["); 
			sb.append(level);
			sb.append("] ");
			sb.append(thread);
			sb.append(" ");
			sb.append(classname);
			sb.append(".");
			sb.append(methodname);
			sb.append(" :");
		}

		sb.append(message);

		if (this.throwable != null) {
			StringWriter errorsSW = new StringWriter();
			PrintWriter printWriter = new PrintWriter(errorsSW);
			// The stack trace starts on its own line after the message, whether or not the header
			// was written.
			this.throwable.printStackTrace(printWriter);
			String stackTrace = errorsSW.toString();
			sb.append("\n");
			sb.append(stackTrace);
		}

		return sb.toString();
	}
}
