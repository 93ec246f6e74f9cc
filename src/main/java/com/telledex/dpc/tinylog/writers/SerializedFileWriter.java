package com.telledex.dpc.tinylog.writers;

import android.content.Context;
import android.util.Log;

import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.tinylog.LogLine;
import com.telledex.dpc.tinylog.LogSerialization;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tinylog.core.LogEntry;
import org.tinylog.core.LogEntryValue;
import org.tinylog.writers.Writer;

/**
 * Writer that writes to a logfile. Usage of tinylog writer interface.
 */
public class SerializedFileWriter implements Writer {
	/**
	 * Maximum log file size, when reached the truncateLog() function is called.
	 */
	private final long maxFileSize = (long) (1024 * 1024 * 4);

	/**
	 * Tag for log writing statements with "bMA:".
	 */
	public static final String TAG = "bMA:";
	/**
	 * A single-thread executor runs writes and truncation one at a time, in submission order, so
	 * they never overlap on the file.
	 */
	private final LogSerialization logSerializer;
	private final String filename;
	private File logfile;
	private ExecutorService mExecutorService;

	/**
	 * Constructor to create the log writer object.
	 * 
	 * @param properties Property "filename" with the name of the logfile
	 */
	public SerializedFileWriter(final Map<String, String> properties) {
		// Only the cast is used, failing early if the app context is another type.
		TelledexDPCApplication application = (TelledexDPCApplication) TelledexDPCApplication.getAppContext();
		mExecutorService = Executors.newSingleThreadExecutor();
		logSerializer = new LogSerialization();
		filename = properties.get("filename");

	}

	/**
	 * Check if the logfile is too long and truncate it, if neccessary.
	 */
	private void checkFileSize() {
		// Measures the file on every write; before the first write logfile is null and the size is
		// 0.
		if (getCurrentLogSize() > maxFileSize) {
			try {
				truncateLogfile();
			} catch (Exception ex) {
				Log.e(TAG, "error on truncateLogfile()");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Create (if not already open) file writer to be able to write data to the
	 * logfile.
	 * 
	 * @param context the application context
	 * @return the output stream that can be written on
	 */
	private OutputStream initLogfile(Context context) {
		// The File is created once; the stream is opened fresh for each entry.
		if (logfile == null) {
			Log.d(TAG + "SerializedFileWr...", "new File(" + context.getFilesDir() + "/"
					+ filename + ")");
			logfile = new File(context.getFilesDir(), filename);
		}

		try {
			if (logfile.exists()) {
				Log.d(TAG + "SerializedFileWr...", "opening existing logfile " + filename);
				// Append mode keeps earlier entries; MODE_PRIVATE creates a new file readable only
				// by this app.
				return context.openFileOutput(filename, Context.MODE_APPEND);
			} else {
				Log.d(TAG + "SerializedFileWr...", "creating new logfile " + filename);
				return context.openFileOutput(filename, Context.MODE_PRIVATE);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG + "SerializedFileWr...", "Cannot open output stream for log writer");

			return null;
		}
	}

	/**
	 * Truncate Logfile in a separate thread. The first tenth of the maximum file
	 * size is dropped from the start of the file, the rest is kept.
	 */
	private void truncateLogfile() {
		// Queued after the write that triggered it, so truncation sees that entry on disk.
		if (mExecutorService != null)
			mExecutorService.submit(this::truncateLogfileInternalBlocking);
	}

	/**
	 * Read in log file line by line and cut start, write end line by line to target
	 * file.
	 */
	private void truncateLogfileInternalBlocking() {
		Log.d(TAG, "Truncate Logfile called");
		Context context = TelledexDPCApplication.getAppContext();
		// use a simple File reference to scan the file line by line, as we do not want
		// to import all contents of the 4mb file into memory
		File logfile = new File(context.getFilesDir(), filename);
		if (logfile.length() <= maxFileSize) {
			return;
		}

		try (Scanner logScanner = new Scanner(logfile)) {
			// place cursor to position, to start reading log entries

			long skipamount = maxFileSize / 10; // will contain a value of ~ 400.000

			String currentLine = null;
			Log.d(TAG,
					"Now skipping log lines until " + skipamount + " bytes have been skipped.");
			while (skipamount > 0) {
				// Throws if the file ends before the skip count is used up; that exception is not
				// caught here.
				currentLine = logScanner.nextLine();
				// we do not count the return which is actually read on every file line
				byte[] b = currentLine.getBytes(Charset.defaultCharset());
				// Line ends are not counted, so a little more than the target is skipped.
				skipamount -= b.length;
			}
			// _now_ further reading out the log file, unchanged, will start at the position
			// we target

			// create a new, temporary writer and put the contents of my scanner into the
			// temp file over time.
			File tempfile = new File(context.getFilesDir(), filename + ".tmp");
			FileWriter tempwriter = new FileWriter(tempfile);
			try (BufferedWriter bw = new BufferedWriter(tempwriter)) {
				while (logScanner.hasNextLine()) {
					currentLine = logScanner.nextLine();
					// Scanner removes the line ends, so a line is "\n" only if the text itself
					// held one.
					if (currentLine.equals("\n")) {
						bw.newLine();
					} else {
						bw.write(currentLine);
					}
					bw.newLine();
				}
			}
			tempwriter.close();
			try {
				close();
				// The new file replaces the old only if delete succeeds; otherwise the old file
				// stays and the .tmp file is overwritten next time.
				if (logfile.delete()) {
					Log.d(TAG, "Deleted too long log file...");

					if (tempfile.renameTo(logfile)) {
						Log.d(TAG, "Renamed shortened log file...");

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException ex) {
			String msg = "File not found error on truncate logfile call...";
			Log.d(TAG, msg);

		} catch (IOException ex) {
			String msg = "IOException error on truncate logfile call...";
			Log.d(TAG, msg);

		}
	}

	/**
	 * Serializes the log entry and appends it to the logfile.
	 */
	private void writeInternalBlocking(final LogEntry logEntry) {
		OutputStream outstream;

		Context context = TelledexDPCApplication.getAppContext();
		try {
			outstream = initLogfile(context);

			if (outstream != null) {
				// Every entry is written as one JSON line so the reader can parse it line by line.
				final String line = logSerializer.getSerializedLogLine(new LogLine(logEntry));
				// Encoded in the platform default charset, matching the charset used when
				// truncating.
				outstream.write(line.getBytes());

				// Done before close, so any queued truncation waits until this write has finished.
				checkFileSize();
				outstream.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "error write()", e);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void flush() {
	}

	public long getCurrentLogSize() {
		if (logfile != null) {
			if (logfile.exists()) {
				return logfile.length();
			}
		}
		return 0;
	}

	@Override
	public Set<LogEntryValue> getRequiredLogEntryValues() {
		return EnumSet.of(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.THREAD, LogEntryValue.CLASS,
				LogEntryValue.METHOD, LogEntryValue.EXCEPTION);
	}

	@Override
	public void write(final LogEntry logEntry) {
		// Returns at once; the write is queued so logging calls never wait on file I/O.
		if (mExecutorService != null)
			mExecutorService.execute(() -> writeInternalBlocking(logEntry));
	}
}
