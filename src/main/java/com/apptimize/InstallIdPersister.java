/*
 * Loads a stored string from preferences into a caller-supplied AtomicReference. When none is
 * stored, it creates a random UUID, places it in the reference and writes it to the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class InstallIdPersister implements PreferenceEditor {
  private static final String[] KEYS = { decode(""), decode("") };

  final AtomicReference guidReference;

  InstallIdPersister(AtomicReference reference) {
    this.guidReference = reference;
  }

  @Override
  public void edit(SharedPreferences sharedPref, SharedPreferences.Editor editor) {
    // The caller reads the result from the shared reference after edit returns; a missing key
    // yields null here.
    this.guidReference.set(sharedPref.getString(KEYS[0], null));
    if (this.guidReference.get() == null) {
      this.guidReference.set(UUID.randomUUID().toString());
      editor.putString(KEYS[1], (String) this.guidReference.get());
    }
  }

  // Undoes the XOR masking of the string constants.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with period five, so index 7 uses 7 % 5 = 2, key 97; applying the transform
      // twice restores the input.
      switch (i % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 27;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 76;
          break;
        default:
          key = 103;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
