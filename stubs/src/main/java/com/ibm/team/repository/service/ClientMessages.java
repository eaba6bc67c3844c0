// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Messages from resource bundles, in the languages of the client. */
public final class ClientMessages {

	private ClientMessages() {
	}

	/** The languages of the client, preferred first: the default locale of the server here. */
	@SuppressWarnings("rawtypes")
	public static Enumeration getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	/** The message of the key in the bundle (loaded next to the owner), in the client's language. */
	@SuppressWarnings("unchecked")
	public static String getString(Object owner, String bundleName, String key) {
		return getString(owner, bundleName, key, getLocales());
	}

	/** The message in the first of the locales whose bundle has the key; MissingResourceException when none has. */
	public static String getString(Object owner, String bundleName, String key, Enumeration<Locale> locales) {
		Class<?> ownerClass = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (locales.hasMoreElements()) {
			Locale locale = locales.nextElement();
			if (locale == null)
				continue;
			try {
				return ResourceBundle.getBundle(bundleName, locale, ownerClass.getClassLoader()).getString(key);
			} catch (MissingResourceException e) {
				// try the next locale
			}
		}
		throw new MissingResourceException("No message " + key + " in " + bundleName, bundleName, key); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
