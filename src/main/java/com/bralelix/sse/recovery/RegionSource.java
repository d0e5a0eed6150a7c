package com.bralelix.sse.recovery;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random-access byte source for region-based reads: file segments or in-memory
 * buffers. A read past the end is an error - callers clamp to {@link #length()}.
 * Parallel readers take {@link #openView()} into the worker.
 */
public interface RegionSource {

	/**
	 * Region size in bytes; valid reads cover positions 0 up to length() - 1.
	 */
	long length();

	/** Reads {@code len} bytes at {@code pos} into {@code b[off..]}. */
	void readFully(long pos, byte[] b, int off, int len) throws IOException;

	/** Worker-owned view for parallel readers; default is {@code this}. */
	default RegionSource openView() throws IOException {
		return this;
	}

	/** A window over one long-lived {@link RandomAccessFile}; nothing is copied. */
	final class FileRegion implements RegionSource, Closeable {

		private final RandomAccessFile file;
		// the on-disk file behind the handle; when known, openView opens a separate handle on it
		private final File path;
		private final long base;
		private final long length;
		private final boolean ownsFile;

		public FileRegion(RandomAccessFile file, long base, long length, boolean ownsFile) throws IOException {
			this(file, null, base, length, ownsFile);
		}

		public FileRegion(RandomAccessFile file, File path, long base, long length, boolean ownsFile) throws IOException {
			// The window must lie inside the file as it is now; e.g. base 100 and length 50 need a
			// file of at least 150 bytes.
			if (base < 0 || length < 0 || base + length > file.length()) {
				throw new IllegalArgumentException("region outside the file");
			}
			this.file = file;
			this.path = path;
			this.base = base;
			this.length = length;
			this.ownsFile = ownsFile;
		}

		/** The whole file, borrowed (not closed). */
		public static FileRegion whole(RandomAccessFile file) throws IOException {
			return new FileRegion(file, 0, file.length(), false);
		}

		/** The whole file, borrowed (not closed), keeping its path so a worker view uses a fresh handle. */
		public static FileRegion whole(RandomAccessFile file, File path) throws IOException {
			return new FileRegion(file, path, 0, file.length(), false);
		}

		@Override
		public long length() {
			return length;
		}

		/**
		 * Synchronized because seek and read share one file pointer; unsynchronized readers could
		 * interleave and read at each other's offsets.
		 */
		@Override
		public synchronized void readFully(long pos, byte[] b, int off, int len) throws IOException {
			if (pos < 0 || len < 0 || pos + len > length) {
				throw new EOFException("read beyond region: " + pos + "+" + len + " > " + length);
			}
			// pos is relative to the region, and base shifts it into the file.
			file.seek(base + pos);
			file.readFully(b, off, len);
		}

		/**
		 * Worker view: a fresh read-only handle over the same window, owned (and closed)
		 * by the view. Without a known path this source itself is returned.
		 */
		@Override
		public RegionSource openView() throws IOException {
			if (path == null) {
				return this;
			}
			// A separate handle has its own file pointer, so the view's reads don't wait on this
			// region's lock.
			RandomAccessFile raf = new RandomAccessFile(path, "r");
			try {
				return new FileRegion(raf, path, base, length, true);
			} catch (IOException | RuntimeException e) {
				raf.close();
				throw e;
			}
		}

		@Override
		public void close() throws IOException {
			// A borrowed handle belongs to the caller and stays open.
			if (ownsFile) {
				file.close();
			}
		}
	}

	/** A window over a byte array; copies out on demand. */
	final class ArrayRegion implements RegionSource {

		private final byte[] data;
		private final int off;
		private final int len;

		public ArrayRegion(byte[] data, int off, int len) {
			// The array is kept by reference, so later writes to it show up in reads.
			this.data = data;
			this.off = off;
			this.len = len;
		}

		public ArrayRegion(byte[] data) {
			this(data, 0, data.length);
		}

		@Override
		public long length() {
			return len;
		}

		@Override
		public void readFully(long pos, byte[] b, int bOff, int n) throws IOException {
			if (pos < 0 || n < 0 || pos + n > len) {
				throw new EOFException("read beyond region");
			}
			// pos is below len here, so the int cast keeps its value.
			System.arraycopy(data, off + (int) pos, b, bOff, n);
		}
	}
}
