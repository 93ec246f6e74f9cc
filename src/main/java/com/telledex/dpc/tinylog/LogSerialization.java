/*
 * Converts LogLine objects to and from text that holds one JSON object per line, using Gson.
 * getSerializedLogLine produces a line to append to a file. The two readers parse such a file
 * back, either into one display string or into a list of LogLine objects. Both readers close the
 * reader they wrap, which also closes the stream the caller passed in.
 */
package com.telledex.dpc.tinylog;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.tinylog.Level;
import org.tinylog.Logger;

public class LogSerialization {

	private Gson gson;
	private String newline = System.getProperty("line.separator");

	public LogSerialization() {
		gson = new Gson(); // returns a Gson object to convert to and from json data
	}

	private LogLine getLogLineObjectFromString(String logline) {
		return gson.fromJson(logline, LogLine.class);
	}

	public String getDeserializedLogFromFile(FileInputStream fileInputStream) throws IOException {

		if (fileInputStream == null)
			return "";

		String line = null;
		StringBuilder logAsString = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			while ((line = bufferedReader.readLine()) != null) {
				try {
					LogLine logLine = getLogLineObjectFromString(line);
					// A line that fails to parse, or whose result throws while being rendered, is
					// dropped without notice. The result therefore holds only readable entries,
					// each ending in \n.
					logAsString.append(logLine.toString());
					logAsString.append("\n");
				} catch (Exception ex) {
					// skip lines that cannot be parsed
				}
			}
		} catch (Exception ex) {
			Logger.error(ex, "error on closing log buffered reader.");
		} finally {
			if (bufferedReader != null)
				bufferedReader.close();
		}

		return logAsString.toString();
	}

	public ArrayList<LogLine> getLogLineListFromFile(FileInputStream fileInputStream) throws IOException {

		if (fileInputStream == null)
			return new ArrayList<LogLine>();

		ArrayList<LogLine> arrayList = new ArrayList<LogLine>();
		String line = null;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

			while ((line = bufferedReader.readLine()) != null) {

				try {
					LogLine currentLineObject = getLogLineObjectFromString(line);
					arrayList.add(currentLineObject);
				} catch (Exception ex) {
					// Unlike the string reader, this keeps a bad line as a WARN placeholder, so
					// the list has one item per line. The marker text goes in the timestamp slot
					// and the message is empty.
					arrayList.add(new LogLine(Level.WARN, "",
							"~Corrupted log entry / unexpected log ending~ ", "", "", "", null));
				}
			}

		} catch (Exception ex) {
			Logger.error(ex, "error on closing log buffered reader.");
		} finally {
			if (bufferedReader != null)
				bufferedReader.close();
		}
		return arrayList;
	}

	/**
	 * Wraps the toJSON function of gson. Same as String rawString =
	 * gson.toJson(serializedLogLine);
	 * 
	 * returns the JSON string followed by a line separator
	 */
	public String getSerializedLogLine(LogLine logline) {
		try {
			// return source as JSON string
			return gson.toJson(logline) + newline;
		} catch (Exception ex) {
			Logger.debug("Exception when calling gson.toJson() in getSerializedLogLine()");
		}
		// The fallback line holds the bare message instead of JSON. When read back, it is likely
		// to take the readers' parse-failure paths.
		return logline.getMessage() + newline; // simply return the message when a serialization problem occurred

	}
}
