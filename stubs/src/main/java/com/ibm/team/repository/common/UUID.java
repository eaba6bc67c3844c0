// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Base64;

/** An item or state id: "_" followed by the 22-character URL-safe base64 form of 16 random bytes. */
public final class UUID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String value;

	private UUID(String value) {
		this.value = value;
	}

	public static UUID generate() {
		java.util.UUID random = java.util.UUID.randomUUID();
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(random.getMostSignificantBits()).putLong(random.getLeastSignificantBits());
		return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array())); //$NON-NLS-1$
	}

	public static UUID valueOf(String value) {
		if (value == null || value.length() != 23 || value.charAt(0) != '_')
			throw new IllegalArgumentException("Not a UUID: " + value); //$NON-NLS-1$
		Base64.getUrlDecoder().decode(value.substring(1));
		return new UUID(value);
	}

	public String getUuidValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UUID && ((UUID) other).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
