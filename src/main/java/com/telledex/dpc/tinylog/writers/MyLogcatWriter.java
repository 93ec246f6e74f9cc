package com.telledex.dpc.tinylog.writers;

import android.util.Log;

import com.telledex.dpc.tinylog.LogLine;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.tinylog.core.LogEntry;
import org.tinylog.core.LogEntryValue;
import org.tinylog.writers.Writer;

/**
 * Writer that writes to (Android) logcat.
 */
public final class MyLogcatWriter implements Writer {

	/**
	 * Logcat tag length limit used here.
	 */
	private static final int TAG_MAX_LENGTH = 23;

	private final String tag;

	/**
	 * Remove characters after TAG_MAX_LENGTH-3 and append "..."
	 * 
	 * @param tag the tag to shorten
	 * @return the tag, shortened if it exceeds TAG_MAX_LENGTH
	 */
	private static String trim(final String tag) {
		// Longer tags are cut to 20 characters plus "...", e.g. a 30-character name gives 23
		// characters.
		if (tag.length() > TAG_MAX_LENGTH) {
			return tag.substring(0, TAG_MAX_LENGTH - 3) + "...";
		}
		return tag;
	}

	private static String getNameOfClass(final String className) {
		int p = className.lastIndexOf('.');
		return p < 0 ? className : className.substring(p + 1);
	}

	/**
	 * @param properties
	 *            Optional property "tagname" used as prefix of the logcat tag
	 */
	public MyLogcatWriter(final Map<String, String> properties) {
		String tagFromProperty = properties.get("tagname");
		if (tagFromProperty == null) {
			// Used as the tag prefix when no "tagname" property is given; tag is never null
			// afterwards.
			this.tag = "TAG:";
		} else {
			this.tag = trim(tagFromProperty);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void flush() {
	}

	@Override
	public Set<LogEntryValue> getRequiredLogEntryValues() {
		// write builds the tag from the class name.
		return EnumSet.of(LogEntryValue.LEVEL, LogEntryValue.CLASS, LogEntryValue.MESSAGE);
	}

	@Override
	public void write(final LogEntry logEntry) {
		String message = logEntry.getMessage();
		// Expects a class name; getNameOfClass throws on null.
		String tagName = getNameOfClass(logEntry.getClassName());
		tagName = tag + trim(tagName);
		switch (logEntry.getLevel()) {
		case TRACE:
			Log.v(tagName, new LogLine(logEntry).toString(false));
			break;
		case DEBUG:
			Log.d(tagName, new LogLine(logEntry).toString(false));
			break;
		case INFO:
			Log.i(tagName, new LogLine(logEntry).toString(false));
			break;
		case WARN:
			Log.w(tagName, new LogLine(logEntry).toString(false));
			break;
		case ERROR:
			tagName = getNameOfClass(logEntry.getClassName());
			tagName = tag + trim(tagName);
			message = new LogLine(logEntry).toString(false);
			Log.e(tagName, message);
			break;
		default:
			// Levels outside the switch are logged as errors under a fixed tag.
			tagName = "Unexpected logging lvl";
			message = logEntry.getLevel().toString() + "message: " + message;
			Log.e(tagName, message);
			break;
		}
	}

}
