/*
 * Looks up the processor's message texts by key in a resource bundle that is loaded once with the
 * class.
 */
package com.ibm.cics.server.internal.invocation.processor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The processor's texts, read from messages.properties beside this class.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.cics.server.internal.invocation.processor.messages"; //$NON-NLS-1$

	/**
	 * Loaded during class initialization, so a missing bundle makes the first use of Messages
	 * fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, for example "!X!", instead
			// of throwing.
			return '!' + key + '!';
		}
	}
}
