// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/** Passes the bytes read through, hashing them (see {@link HashCode}). */
public class HashComputingInputStream extends FilterInputStream {

	private final MessageDigest digest = HashCode.newDigest();

	public HashComputingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1)
			digest.update((byte) b);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = super.read(buffer, offset, length);
		if (count > 0)
			digest.update(buffer, offset, count);
		return count;
	}

	/** The hash of the bytes read so far. */
	public byte[] getHash() {
		try {
			return ((MessageDigest) digest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
