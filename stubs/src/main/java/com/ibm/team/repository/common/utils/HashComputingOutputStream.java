// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/** Passes the bytes written through, hashing them (see {@link HashCode}). */
public class HashComputingOutputStream extends FilterOutputStream {

	private final MessageDigest digest = HashCode.newDigest();

	public HashComputingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		digest.update((byte) b);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		digest.update(buffer, offset, length);
	}

	/** The hash of the bytes written so far. */
	public byte[] getHash() {
		try {
			return ((MessageDigest) digest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
