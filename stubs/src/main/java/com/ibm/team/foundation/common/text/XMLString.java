// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.foundation.common.text;

/** Text with XML markup. */
public final class XMLString {

	private final String xmlText;

	private XMLString(String xmlText) {
		this.xmlText = xmlText;
	}

	/** The plain text, with the characters that are markup in XML escaped. */
	public static XMLString createFromPlainText(String plainText) {
		StringBuilder xml = new StringBuilder(plainText.length());
		for (char c : plainText.toCharArray()) {
			switch (c) {
			case '&': xml.append("&amp;"); break; //$NON-NLS-1$
			case '<': xml.append("&lt;"); break; //$NON-NLS-1$
			case '>': xml.append("&gt;"); break; //$NON-NLS-1$
			case '"': xml.append("&quot;"); break; //$NON-NLS-1$
			case '\'': xml.append("&#39;"); break; //$NON-NLS-1$
			default: xml.append(c);
			}
		}
		return new XMLString(xml.toString());
	}

	public String getXMLText() {
		return xmlText;
	}
}
