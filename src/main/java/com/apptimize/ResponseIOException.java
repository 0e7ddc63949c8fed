/*
 * An IOException that carries only a message, with no cause.
 */
package com.apptimize;

import java.io.IOException;

public class ResponseIOException extends IOException {
  public ResponseIOException(String msg) {
    super(msg);
  }
}
