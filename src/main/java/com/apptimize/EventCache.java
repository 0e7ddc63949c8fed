/*
 * Keeps a process-wide LRU cache of CachedEvent objects keyed by class, kind and index, so
 * repeated lookups with an equal triple return the same instance until it is evicted. Also
 * provides a helper that parses a query-string entry of a map into another entry. The string table
 * built in the static block supplies both exception messages and both map keys.
 */
package com.apptimize;

import android.util.LruCache;

import java.util.Map;

public class EventCache {
	/**
	 * Holds up to 10000 entries. Beyond that the least recently used one is evicted, and a later
	 * lookup for that key builds a new CachedEvent.
	 */
	private static final LruCache<EventCacheKey, CachedEvent> cache = new LruCache<EventCacheKey, CachedEvent>(10000);
	private static final String[] strings;

	static {
		// Fills the four slots of strings in order 0 through 3. Each pass XORs each character of
		// one encoded text with a five-value key chosen by position mod 5, then stores the result
		// and moves on, stopping after slot 3.
		String[] all = new String[4];
		String[] target = all;
		int index = 0;
		String encoded = "";
		int nextState = -1;
		decoding:
		while (true) {
			int state = nextState;
			char[] buffer = encoded.toCharArray();
			int length = buffer.length;
			int position = 0;
			int end = length;
			int phase;
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] current = buffer;
					int slot = position;
					while (true) {
						char ch = current[slot];
						int keyByte;
						switch (position % 5) {
							case 0:
								keyByte = 120;
								break;
							case 1:
								keyByte = 48;
								break;
							case 2:
								keyByte = 48;
								break;
							case 3:
								keyByte = 66;
								break;
							default:
								keyByte = 117;
								break;
						}
						current[slot] = (char) (ch ^ keyByte);
						position++;
						if (end != 0) {
							break;
						}
						current = buffer;
						slot = end;
					}
					phase = 1;
					continue;
				}
				if (end <= position) {
					String decoded = new String(buffer).intern();
					switch (state) {
						case 0:
							target[index] = decoded;
							target = all;
							index = 2;
							encoded = "";
							nextState = 1;
							continue decoding;
						case 1:
							target[index] = decoded;
							target = all;
							index = 3;
							encoded = "";
							nextState = 2;
							continue decoding;
						case 2:
							target[index] = decoded;
							break decoding;
						default:
							target[index] = decoded;
							target = all;
							index = 1;
							encoded = "";
							nextState = 0;
							continue decoding;
					}
				}
				phase = 0;
			}
		}
		strings = all;
	}

    /**
     * type and kind are required and rejected with IllegalArgumentException when null. index may
     * be null and becomes part of the key as given.
     */
    public static CachedEvent getOrCreate(Class<?> type,
                                         String kind,
                                         Integer index) {
		if (type == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		if (kind == null) {
			throw new IllegalArgumentException(strings[1]);
		}

        // Hits depend on EventCacheKey's equality, so a key must compare equal for the same class,
        // kind and index.
        final EventCacheKey cacheKey = new EventCacheKey(type, kind, index);
        CachedEvent event = cache.get(cacheKey);
		if (event == null) {
            event = new CachedEvent(new EventDefinition(type, index, kind));
			cache.put(cacheKey, event);
		}

		return event;
	}

	/**
	 * The map is changed in place, so it must be mutable. Only a String value under strings[3] is
	 * parsed, and a missing or non-String value leaves the map untouched.
	 */
	static void normalizeEntries(Map<String, Object> entries) {
		final Object value = entries.get(strings[3]);
		if (value instanceof String) {
			entries.put(strings[2], QueryStringParser.parse((String) value));
		}
	}
}
