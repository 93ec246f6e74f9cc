/*
 * Tinylog writer that feeds each entry into the log viewer's LogLineAdapter. The adapter is held
 * in a static field that every writer instance shares and that UI code sets through
 * setArrayAdapter. While that field is null, entries are only noted in logcat and dropped.
 */
package com.telledex.dpc.tinylog.writers;

import android.annotation.SuppressLint;
import android.util.Log;

import com.telledex.dpc.tinylog.LogLine;
import com.telledex.dpc.tinylog.LogLineAdapter;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.tinylog.core.LogEntry;
import org.tinylog.core.LogEntryValue;
import org.tinylog.writers.Writer;

// tinylog writer that adds log entries to the log viewer's adapter
public final class AndroidArrayAdapterLogWriter implements Writer {

	@SuppressLint("StaticFieldLeak")
	private static LogLineAdapter arrayAdapter;

	/**
	 * The properties are accepted to fit tinylog's writer constructor but are not read.
	 */
	public AndroidArrayAdapterLogWriter(Map<String, String> properties) {

	}

	public static void setArrayAdapter(LogLineAdapter arrayAdapter) {
		AndroidArrayAdapterLogWriter.arrayAdapter = arrayAdapter;
	}

	@Override
	public void close() {
		if (arrayAdapter != null) {
			arrayAdapter.clear();
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public Set<LogEntryValue> getRequiredLogEntryValues() {
		return EnumSet.of(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.THREAD, LogEntryValue.CLASS,
				LogEntryValue.METHOD, LogEntryValue.EXCEPTION);
	}

	@Override
	public void write(final LogEntry logEntry) {

		if (arrayAdapter != null) {

			if (arrayAdapter != null) {
				Log.d(AndroidArrayAdapterLogWriter.class.getSimpleName(),
						"array adapter is present, try adding a logline on ui thread.");
				// The adapter's list and notifyDataSetChanged are touched on the activity's UI
				// thread. The static field is read again inside the runnable because it may have
				// changed before the runnable runs.
				arrayAdapter.RunOnParentActivityUiThread(() -> {
					if (arrayAdapter != null && arrayAdapter != null) {
						arrayAdapter.add(new LogLine(logEntry));
						arrayAdapter.notifyDataSetChanged();
					}
				});
			}

		} else {
			Log.d(AndroidArrayAdapterLogWriter.class.getSimpleName(), "array adapter is not set.");
		}
	}

}
