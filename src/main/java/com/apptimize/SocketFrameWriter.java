/*
 * Task that writes one byte frame to the connection's socket and flushes it while holding the
 * connection lock. I/O and runtime failures are reported to the connection's listener rather than
 * thrown.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Task to send data over socket.
 */
class SocketFrameWriter extends BaseTask {
    final SocketConnection connection;
    final byte[] frame;

    SocketFrameWriter(SocketConnection socketConnection, byte[] frame) {
        this.connection = socketConnection;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            // Holding the lock keeps the null check, write and flush together. Frames from other
            // writers that take the same lock cannot interleave with this one.
            synchronized (connection.lock) {
                if (connection.socket == null) {
                    // A null socket drops the frame without reporting anything.
                    return;
                }
                OutputStream out = connection.socket.getOutputStream();
                out.write(frame);
                out.flush();
            }
        } catch (IOException ex) {
            connection.listener.onError(ex);
        } catch (RuntimeException ex) {
            connection.listener.onError(ex);
        }
    }
}
