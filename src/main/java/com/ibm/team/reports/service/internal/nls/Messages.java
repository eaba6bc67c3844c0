/*
 * Resolves localized message strings from one fixed resource bundle by handing a private singleton
 * instance, the bundle name and the key to ClientMessages, with an optional single preferred
 * locale.
 */
package com.ibm.team.reports.service.internal.nls;

import com.ibm.team.repository.service.ClientMessages;

import java.util.Collections;
import java.util.Locale;
import java.util.MissingResourceException;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.reports.service.internal.nls.messages";//$NON-NLS-1$
	private static final Messages SELF = new Messages();

	//Private constructor
	private Messages() {
		//Empty
	}

	public static String getString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key comes back marked rather than throwing, so the key "title" yields
			// "!title!".
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Locale locale) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key, Collections.enumeration(Collections.singletonList(locale)));
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
