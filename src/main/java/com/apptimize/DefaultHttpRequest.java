/*
 * Runs one websocket connection. connect starts a reader thread, which opens the socket, queues
 * the upgrade request, requires status 101 and then reads frames until an exception. Every write,
 * the handshake included, runs as a FrameWriteTask on a single-thread executor, so bytes leave in
 * the order they were queued. close marks the request closed, queues a close frame and a stream
 * close, then shuts the executor down, after which execute rejects new sends.
 */
package com.apptimize;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

// A websocket client on a plain socket: the upgrade request carries the extra headers and cookies,
// then text frames go both ways.
class DefaultHttpRequest implements HttpRequest {
    static final String TAG = DefaultHttpRequest.class.getSimpleName();

    /**
     * Held while the reader thread publishes the newly created socket.
     */
    final Object lock = new Object();
    volatile Socket socket;
    HttpRequest.Listener listener;
    private final URI uri;
    private final HttpHeaders headers;
    private final List<Pair<String, String>> cookies;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    /**
     * Set by close, so the error that closing causes on the reader thread is not passed to the
     * listener.
     */
    private volatile boolean closed;

    DefaultHttpRequest(URI uri, HttpHeaders headers, List<Pair<String, String>> cookies) {
        this.uri = uri;
        this.headers = headers;
        this.cookies = cookies;
    }

    @Override
    public void connect(HttpRequest.Listener listener) {
        // The listener is assigned before Thread.start, so the reader thread sees it.
        this.listener = listener;
        new Thread(this::read, TAG).start();
    }

    @Override
    public void send(String message) {
        // Opcode 1 is a text frame carrying the message as UTF-8.
        writer.execute(new FrameWriteTask(this, frame(1, message.getBytes(StandardCharsets.UTF_8))));
    }

    @Override
    public void close() {
        closed = true;
        // Opcode 8 with an empty payload is the close frame; it is queued before the stream close,
        // so it is written first.
        writer.execute(new FrameWriteTask(this, frame(8, new byte[0])));
        writer.execute(new StreamCloseTask(this));
        writer.shutdown();
    }

    private void read() {
        try {
            // wss and https use TLS through the default SSLSocketFactory; any other scheme gets a
            // plain socket.
            boolean secure = "wss".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
            Socket connection = (secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket(uri.getHost(), port);
            synchronized (lock) {
                socket = connection;
            }
            // Sixteen random bytes, Base64 encoded, form the Sec-WebSocket-Key that RFC 6455
            // requires.
            byte[] key = new byte[16];
            random.nextBytes(key);
            // An empty path is sent as "/"; a query is appended after '?' unchanged.
            StringBuilder request = new StringBuilder("GET ").append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
            if (uri.getRawQuery() != null) {
                request.append('?').append(uri.getRawQuery());
            }
            // The Host header always carries the port, for example "Host: host:443".
            request.append(" HTTP/1.1\r\nHost: ").append(uri.getHost()).append(':').append(port)
                    .append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: ")
                    .append(Base64.encodeToString(key, Base64.NO_WRAP)).append("\r\n");
            for (Pair<String, String> header : headers.entries) {
                request.append(header.first).append(": ").append(header.second).append("\r\n");
            }
            // All cookies share one Cookie header: a=1 and b=2 become "Cookie: a=1; b=2". That
            // line ends without CRLF.
            for (int i = 0; i < cookies.size(); i++) {
                request.append(i == 0 ? "Cookie: " : "; ").append(cookies.get(i).first).append('=').append(cookies.get(i).second);
            }
            // With no cookies the last header already ends in CRLF, so one more CRLF makes the
            // blank line. With cookies, two CRLFs end the Cookie line and add the blank line.
            request.append(cookies.isEmpty() ? "\r\n" : "\r\n\r\n");
            // The handshake is raw bytes, not a frame, but it goes through the same write queue.
            writer.execute(new FrameWriteTask(this, request.toString().getBytes(StandardCharsets.UTF_8)));

            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            // Any status other than 101 Switching Protocols throws, and that surfaces as
            // listener.onError.
            StatusLine status = StatusLine.parse(readLine(in));
            if (status.statusCode != 101) {
                throw new ApptimizeIOException("Connection refused: " + status);
            }
            // Response headers end at the first empty line.
            while (!readLine(in).isEmpty()) {
                // skip the response headers
            }
            while (true) {
                // Only the low four bits are used as the opcode; FIN and the reserved bits are
                // dropped. Frames other than close, ping and text, such as continuation and pong
                // frames, are read and discarded.
                int opcode = in.readUnsignedByte() & 0x0f;
                // The mask bit is dropped and no mask key is read, so frames are expected
                // unmasked. 126 means a 16-bit length follows; 127 means a 64-bit length, which is
                // cast to int.
                int length = in.readUnsignedByte() & 0x7f;
                // For example, a 300-byte payload arrives as 126 followed by 0x012C.
                byte[] payload = new byte[length == 126 ? in.readUnsignedShort() : length == 127 ? (int) in.readLong() : length];
                in.readFully(payload);
                // A close frame from the server ends the read loop through the catch below.
                if (opcode == 8) {
                    throw new ApptimizeIOException("Closed by the server");
                }
                if (opcode == 9) {
                    // A ping (9) is answered with a pong (10) that echoes its payload.
                    writer.execute(new FrameWriteTask(this, frame(10, payload)));
                } else if (opcode == 1) {
                    listener.onMessage(new String(payload, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | RuntimeException e) {
            // The loop ends only by exception: end of stream, a socket error or a server close.
            if (!closed) {
                listener.onError(e);
            }
        }
    }

    /**
     * Reads single bytes up to '\n', drops every '\r' and maps each byte to one char. End of
     * stream throws EOFException.
     */
    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    // A final, masked client frame.
    private byte[] frame(int opcode, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = payload.length;
        // 0x80 is the FIN bit, so every frame is sent unfragmented.
        out.write(0x80 | opcode);
        if (length < 126) {
            // 0x80 here is the mask bit, which client frames must set; lengths below 126 fit in
            // the remaining seven bits.
            out.write(0x80 | length);
        } else if (length < 65536) {
            out.write(0x80 | 126);
            out.write(length >> 8);
            out.write(length);
        } else {
            // 127 is followed by the length as eight bytes, most significant first.
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) length >> shift));
            }
        }
        // Each frame gets a fresh random 4-byte mask; payload byte i is XORed with mask[i mod 4].
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            out.write(payload[i] ^ mask[i & 3]);
        }
        return out.toByteArray();
    }
}
