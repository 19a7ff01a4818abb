/*
 * Exercises four parts of the preview path on their own: the websocket client against a loopback
 * socket that this test drives byte by byte as the server, the channel opened during setup against
 * the stub server's preview endpoint, the HTTP status line parser and the bounded message buffer.
 * In the first test the server side reads the upgrade request, answers it and sends one text
 * frame. Only after that frame has reached the listener does it have the client send and read the
 * client's masked frame, so handshake, server frame and client frame come in that order.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PreviewServer;

// The preview channel from setup against the preview server's stand-in; its websocket client against a local socket
// server, its status line and its message buffer
@RunWith(RobolectricTestRunner.class)
public class PreviewChannelTest {
    @Test
    public void theClientUpgradesWithHeadersAndCookiesAndExchangesTextFrames() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, and a backlog of one is enough for the single
        // client; binding to loopback keeps the socket local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The query string must survive into the request line, and the two cookie pairs are
            // expected joined in list order into one Cookie header as c=1; d=2.
            DefaultHttpRequest client = new DefaultHttpRequest(URI.create("ws://localhost:" + server.getLocalPort() + "/preview?k=1"),
                    new HttpHeaders().add("X-App", "a"), Arrays.asList(Pair.create("c", "1"), Pair.create("d", "2")));
            client.connect(new HttpRequest.Listener() {
                public void onMessage(String message) { got.add(message); }
                public void onError(Exception e) { got.add("error " + e); }
            });
            try (Socket s = server.accept()) {
                // Ten seconds bounds every read, so a client that never writes fails the test
                // instead of hanging it.
                s.setSoTimeout(10_000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                StringBuilder request = new StringBuilder();
                // Header lines are read up to the blank line that ends the HTTP request head;
                // ISO-8859-1 maps each byte to exactly one char.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    // Sec-WebSocket-Key carries a random nonce, so that line is dropped before
                    // comparing; every other line is joined with a bar, so the expected string
                    // also fixes the header order.
                    request.append(line.startsWith("Sec-WebSocket-Key") ? "" : line + "|");
                }
                assertEquals("GET /preview?k=1 HTTP/1.1|Host: localhost:" + server.getLocalPort()
                        + "|Upgrade: websocket|Connection: Upgrade|Sec-WebSocket-Version: 13|X-App: a|Cookie: c=1; d=2|", request.toString());
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // An unmasked server frame per RFC 6455: 0x81 is FIN plus the text opcode, 2 is
                // the payload length, and then come the two bytes of hi.
                out.write(new byte[] {(byte) 0x81, 2, 'h', 'i'});
                out.flush();
                // poll waits up to ten seconds for the listener to receive the frame and returns
                // null on timeout, which then fails the comparison.
                assertEquals("hi", got.poll(10, TimeUnit.SECONDS));

                client.send("yo");
                DataInputStream frames = new DataInputStream(s.getInputStream());
                // A client frame must be masked: 0x81 again marks a final text frame, and 0x82 is
                // the mask bit 0x80 plus the length 2, followed by the 4-byte mask key.
                assertEquals(0x81, frames.readUnsignedByte());
                assertEquals(0x82, frames.readUnsignedByte());
                byte[] mask = new byte[4];
                frames.readFully(mask);
                byte[] text = new byte[2];
                frames.readFully(text);
                // Unmasking XORs payload byte i with mask byte i mod 4; with two payload bytes
                // only the first two mask bytes are used.
                for (int i = 0; i < 2; i++) {
                    text[i] ^= mask[i];
                }
                assertEquals("yo", new String(text, StandardCharsets.UTF_8));
                client.close();
            }
        }
    }

    @Test
    public void theChannelFromSetupTakesTheServersCommandAndCarriesTheDevicesEvents() throws Exception {
        TestApp app = TestApp.start(TestApp.METADATA);
        try {
            // setup() takes the activity through its lifecycle to resumed before the preview
            // exchange is checked.
            Robolectric.buildActivity(Activity.class).setup();
            PreviewServer preview = app.server.preview();
            // await repeats the send until it reports success, so the empty JSON command goes out
            // once the channel is up.
            TestApp.await(() -> preview.send("{}"));
            app.manager.trackMetric("m", 42.5);
            // The metric tracked with 42.5 must come back to the server inside one of the frames
            // the device sends on the channel.
            TestApp.await(() -> preview.received().stream().anyMatch(frame -> frame.contains("42.5")));
        } finally {
            app.stop();
        }
    }

    @Test
    public void statusLinesParseOrThrow() {
        StatusLine ok = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, ok.statusCode);
        assertEquals("Switching Protocols", ok.reasonPhrase);
        assertEquals("", StatusLine.parse("HTTP/1.1 404").reasonPhrase);
        // In turn these cases lack a code, have a non-digit code, join the code to the reason, and
        // have a code of only two digits; each must raise ProtocolException.
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1 20"}) {
            assertThrows(bad, ProtocolException.class, () -> StatusLine.parse(bad));
        }
    }

    @Test
    public void theMessageBufferKeepsTheNewestAndEmptiesWhenRead() {
        // Capacity 3 with five adds drops the two oldest, 1 and 2; getAll returns the rest in
        // insertion order and also clears the buffer, so a second call gives an empty list.
        BoundedQueue<Integer> queue = new BoundedQueue<>(3);
        for (int i = 1; i <= 5; i++) {
            queue.add(i);
        }
        assertEquals(Arrays.asList(3, 4, 5), queue.getAll());
        assertEquals(Collections.emptyList(), queue.getAll());
    }
}
