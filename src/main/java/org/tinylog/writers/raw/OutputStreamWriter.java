package org.tinylog.writers.raw;

import java.io.IOException;
import java.io.OutputStream;

/** Writes into a simple output stream. */
public final class OutputStreamWriter implements ByteArrayWriter {

	private final OutputStream stream;

	/** @param stream Output stream to write into */
	public OutputStreamWriter(final OutputStream stream) {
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
		// No buffering here; any buffering belongs to the wrapped stream.
		stream.write(data, offset, length);
	}

	/* (non-Javadoc)
	 * @see org.tinylog.writers.raw.ByteArrayWriter#flush()
	 */
	@Override
	public void flush() throws IOException {
		stream.flush();
	}

	/* (non-Javadoc)
	 * @see org.tinylog.writers.raw.ByteArrayWriter#close()
	 */
	@Override
	public void close() throws IOException {
		stream.close();
	}

}
