/*
 * Writes one byte frame to the request's socket output stream and flushes it while holding the
 * request lock, so writes made under that lock do not interleave.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends BaseTask {
    final DefaultHttpRequest request;
    final byte[] frame;

    FrameWriteTask(DefaultHttpRequest request, byte[] frame) {
        this.request = request;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.request.lock) {
                // A null socket means no connection is open; the frame is then dropped without an
                // error.
                if (this.request.socket == null) {
                    return;
                }

                final OutputStream out = this.request.socket.getOutputStream();
                out.write(this.frame);
                out.flush();
            }
        } catch (IOException e) {
            this.request.listener.onError(e);
        } catch (RuntimeException e) {
            this.request.listener.onError(e);
        }
    }
}
