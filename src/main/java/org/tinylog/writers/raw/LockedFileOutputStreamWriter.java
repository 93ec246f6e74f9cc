package org.tinylog.writers.raw;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/** Writes into an file output stream with a file lock. */
public final class LockedFileOutputStreamWriter implements ByteArrayWriter {

	private final FileOutputStream stream;

	/** @param stream File output stream to write into */
	public LockedFileOutputStreamWriter(final FileOutputStream stream) {
		this.stream = stream;
	}

	@Override
	public void write(final byte[] data, final int length) throws IOException {
		write(data, 0, length);
	}

	/* (non-Javadoc)
	 * @see org.tinylog.writers.raw.ByteArrayWriter#write(byte[], int, int)
	 */
	@Override
	public void write(final byte[] data, final int offset, final int length) throws IOException {
		FileChannel channel = stream.getChannel();
		// Blocks until an exclusive lock on the whole file is held, so writers in other processes
		// cannot interleave with this record.
		FileLock lock = channel.lock();
		try {
			// Moves to the current end under the lock, because another process may have appended
			// since this stream last wrote.
			channel.position(channel.size());
			stream.write(data, offset, length);
		} finally {
			// Released in finally so a failed write does not leave the file locked.
			lock.release();
		}
	}

	/* (non-Javadoc)
	 * @see org.tinylog.writers.raw.ByteArrayWriter#flush()
	 */
	@Override
	public void flush() {
	}

	/* (non-Javadoc)
	 * @see org.tinylog.writers.raw.ByteArrayWriter#close()
	 */
	@Override
	public void close() throws IOException {
		stream.close();
	}

}
