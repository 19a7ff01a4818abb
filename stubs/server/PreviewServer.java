// Stand-in for the preview server, which commands paired devices over a websocket and is not rebuilt here. It
// takes the stub server's port on the loopback address: a websocket upgrade (RFC 6455) to /preview is answered
// here, every other request is relayed to the stub server. A caller sends text frames to the connected device,
// and the text frames that the device sends are kept.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PreviewServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Pattern KEY = Pattern.compile("(?mi)^Sec-WebSocket-Key: *(\\S+)");
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final InetSocketAddress stub;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile Socket device;

    PreviewServer(InetSocketAddress stub) throws IOException {
        this.stub = stub;
        start(() -> {
            while (true) {
                Socket connection = socket.accept();
                start(() -> serve(connection));
            }
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    // The text frames the device sent
    public List<String> received() {
        return received;
    }

    // Sends a text frame to the connected device; false while none is connected
    public synchronized boolean send(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        if (device == null) {
            return false;
        }
        try {
            OutputStream out = device.getOutputStream();
            out.write(0x81);
            out.write(payload.length < 126 ? new byte[] {(byte) payload.length}
                    : new byte[] {126, (byte) (payload.length >> 8), (byte) payload.length});
            out.write(payload);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void stop() {
        try {
            socket.close();
            if (device != null) {
                device.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket connection) throws Exception {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                connection.close();
                return;
            }
            head.write(c);
        }
        String request = head.toString(StandardCharsets.ISO_8859_1);
        Matcher key = KEY.matcher(request);
        if (!request.startsWith("GET /preview") || !key.find()) {
            Socket server = new Socket(stub.getAddress(), stub.getPort());
            server.getOutputStream().write(head.toByteArray());
            start(() -> {
                try (connection) {
                    server.getInputStream().transferTo(connection.getOutputStream());
                }
            });
            try (server) {
                in.transferTo(server.getOutputStream());
            }
            return;
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key.group(1) + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        connection.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        device = connection;
        DataInputStream frames = new DataInputStream(in);
        // Client frames are masked: opcode, length (extended for 126 and 127), mask, payload
        for (int opcode = 0; opcode != 8; ) {
            opcode = frames.readUnsignedByte() & 0x0f;
            int length = frames.readUnsignedByte() & 0x7f;
            byte[] payload = new byte[length == 126 ? frames.readUnsignedShort() : length == 127 ? (int) frames.readLong() : length];
            byte[] mask = new byte[4];
            frames.readFully(mask);
            frames.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
            if (opcode == 1) {
                received.add(new String(payload, StandardCharsets.UTF_8));
            }
        }
        connection.close();
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void start(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection or the server closed
            }
        }, "preview-server");
        thread.setDaemon(true);
        thread.start();
    }
}
