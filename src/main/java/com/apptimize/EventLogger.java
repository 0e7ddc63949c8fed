/*
 * Records log messages as entries in a replicated state rather than writing them out directly.
 * Each call hands the client a fixed sink name, the id of the source proxy, and the format with
 * its raw arguments, without formatting them here.
 */
package com.apptimize;

/**
 * Append messages to the log
 */
public class EventLogger {
	static final String tag = EventLogger.class.getSimpleName();
    /**
     * Set once by the static block. That block XORs each character of an encoded text with a key
     * cycling through five values by position.
     */
    private static final String sinkName;

	static {
		char[] buffer = "".toCharArray();
		int length = buffer.length;
		int position = 0;
		int end = length;
		int phase;
		if (length == 1) {
			phase = 0;
		} else {
			phase = 1;
		}
		String decoded;
		while (true) {
			if (phase == 0) {
				char[] current = buffer;
				int slot = position;
				while (true) {
					char ch = current[slot];
					int keyByte;
					switch (position % 5) {
						case 0:
							keyByte = 108;
							break;
						case 1:
							keyByte = 68;
							break;
						case 2:
							keyByte = 41;
							break;
						case 3:
							keyByte = 113;
							break;
						default:
							keyByte = 59;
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
				decoded = new String(buffer).intern();
				break;
			}
			phase = 0;
		}
		sinkName = decoded;
	}

	private ReplicatedState client;
	private ReflectiveProxy source;

	EventLogger(ReflectiveProxy source, ReplicatedState client) {
		this.source = source;
		this.client = client;
	}

	/**
	 * Log a message
	 * @param format
	 * @param args
	 */
	public void log(String format, Object... args) {
        // The arguments go in as one nested array, so the record always has exactly two elements
        // whatever the argument count.
        client.record(sinkName, source.getId(),
				new Object[]{format, args});
	}
}
