// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** The SHA-1 hash of some content. */
public final class HashCode {

	private final byte[] hash;

	public HashCode(byte[] hash) {
		this.hash = hash.clone();
	}

	/** Reads the stream to its end and answers the hash of its bytes. */
	public static HashCode createHashCode(InputStream in) throws IOException {
		HashComputingInputStream hashing = new HashComputingInputStream(in);
		byte[] buffer = new byte[8192];
		while (hashing.read(buffer) != -1) {
			// read to the end
		}
		return new HashCode(hashing.getHash());
	}

	static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof HashCode && Arrays.equals(((HashCode) other).hash, hash);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(hash);
	}

	/** The hash in hexadecimal. */
	@Override
	public String toString() {
		StringBuilder hex = new StringBuilder();
		for (byte b : hash)
			hex.append(String.format("%02x", b)); //$NON-NLS-1$
		return hex.toString();
	}
}
