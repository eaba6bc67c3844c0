// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.content.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The file that holds the values of a disk-backed map: records appended one after the other. */
public class BTreeHeap {

	/** The open heap file; null until init. */
	protected HeapFile raf;

	/** Opens the file as an empty heap. */
	protected void init(File file) throws IOException {
		raf = new HeapFile(file);
		raf.setLength(0);
	}

	/** Appends the record; answers its offset. */
	public synchronized long append(byte[] record) throws IOException {
		long offset = raf.length();
		raf.seek(offset);
		raf.write(record);
		return offset;
	}

	public synchronized byte[] read(long offset, int length) throws IOException {
		byte[] record = new byte[length];
		raf.seek(offset);
		raf.readFully(record);
		return record;
	}

	@Override
	protected void finalize() throws Throwable {
		if (raf != null)
			raf.close();
	}

	/** A random access file that knows its file. */
	public static class HeapFile extends RandomAccessFile {
		private final File fn;

		public HeapFile(File file) throws FileNotFoundException {
			super(file, "rw"); //$NON-NLS-1$
			fn = file;
		}

		public File getFn() {
			return fn;
		}
	}
}
