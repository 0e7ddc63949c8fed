/*
 * Decodes Base64 text with Android's default flags, reporting malformed input as an IOException
 * instead.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

class Base64Encoder {
    static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
