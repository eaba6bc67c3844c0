// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport;

import java.nio.charset.Charset;

public final class HttpUtil {

	private HttpUtil() {
	}

	/** Character encodings of HTTP messages; toString() gives the charset name. */
	public enum CharsetEncoding {
		ISO8859("ISO-8859-1"); //$NON-NLS-1$

		private final String charsetName;

		CharsetEncoding(String charsetName) {
			this.charsetName = charsetName;
		}

		public Charset toCharset() {
			return Charset.forName(charsetName);
		}

		@Override
		public String toString() {
			return charsetName;
		}
	}
}
