/*
 * Builds a JSON object mapping five keys from the decoded string table to TextUtils.TruncateAt
 * ordinals, plus one key mapped to Integer.MAX_VALUE. A JSONException while filling it is logged
 * as a warning instead of thrown, so the object keeps whatever entries were put before the
 * failure.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the truncate-at options to their values.
 */
final class TruncateAtMap extends JSONObject {
  TruncateAtMap() {
    try {
      put(s[4], Integer.MAX_VALUE);
      put(s[3], TextUtils.TruncateAt.START.ordinal());
      put(s[5], TextUtils.TruncateAt.MIDDLE.ordinal());
      put(s[1], TextUtils.TruncateAt.END.ordinal());
      put(s[0], TextUtils.TruncateAt.MARQUEE.ordinal());
    } catch (final JSONException e) {
      ApptimizeLogger.warningGatedThrowable(ViewProperties.TAG, s[2], e);
    }
  }

  /**
   * Filled once at class load; each decoded entry is interned.
   */
  private static final String[] s;

  static {
    // Each entry is stored XOR-ed with a five-value rolling key
    String[] encoded = {"", "", "", "", "", ""};
    int[] key = {17, 27, 51, 16, 20};
    s = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        // XOR is its own inverse, so the key value at position i mod 5 turns each stored char
        // back.
        chars[i] = (char) (chars[i] ^ key[i % key.length]);
      }
      s[n] = new String(chars).intern();
    }
  }
}
