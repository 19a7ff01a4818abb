package com.apptimize;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import example.ExampleApp;
import server.StubServer;

// Test helper: the library set up as an app does, against the stub server
final class TestApp {
    static final String APP_KEY = ExampleApp.APP_KEY;
    static final String METADATA = ExampleApp.METADATA;

    final StubServer server;
    final ExperimentManager2 manager;

    private TestApp(StubServer server) {
        this.server = server;
        // The server URL points the library at the stub server instead of the live service.
        Apptimize.setup(RuntimeEnvironment.getApplication(), APP_KEY, new ApptimizeOptions().setServerUrl(server.url()));
        manager = Apptimize.manager();
    }

    // Sets the library up with the metadata published and waits until it is evaluated
    static TestApp start(String metadata) throws Exception {
        StubServer server = new StubServer();
        server.publish(APP_KEY, metadata);
        TestApp app = new TestApp(server);
        // A current state exists only once the published metadata has been evaluated.
        await(() -> app.manager.getCurrentState() != null);
        return app;
    }

    void stop() {
        // Stops the manager before the reporter and the server. Clearing running lets the next
        // setup create a fresh instance.
        manager.shutdown();
        LogSink.reporter.stop();
        server.stop();
        Apptimize.running = null;
    }

    // Runs the main looper until the condition holds, for 10 s at most
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep gives about 10 s. Each round first runs the main-looper
        // tasks the library posted.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
