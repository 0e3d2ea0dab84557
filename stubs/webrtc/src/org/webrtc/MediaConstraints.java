// Stand-in for the org.webrtc library: MediaConstraints (mandatory and optional key/value pairs).
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
	/**
	 * Unlike the library's pair, this one has no getKey, getValue or toString.
	 */
	public static class KeyValuePair {
		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

	/** The value of key, mandatory pairs first; null when neither list has it. */
	String get(String key) {
		String value = find(mandatory, key);
		return value != null ? value : find(optional, key);
	}

	private static String find(List<KeyValuePair> pairs, String key) {
		for (KeyValuePair pair : pairs) {
			if (pair.key.equals(key)) {
				return pair.value;
			}
		}
		return null;
	}

	static String get(MediaConstraints constraints, String key) {
		return constraints == null ? null : constraints.get(key);
	}
}
