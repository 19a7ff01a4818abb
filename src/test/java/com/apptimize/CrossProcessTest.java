/*
 * Tests messaging between the app's ServiceBridge and a MessengerBroadcaster hub under
 * Robolectric. startWithService declares ApptimizeService in a separate process, binds that
 * component to the hub's Messenger binder, sets this process's pid to 5, and starts TestApp, which
 * leaves a ServiceBridge in ProxyBuilder.transport. A probe Messenger acts as another process with
 * pid 0: send posts coded messages to the hub with replyTo set, and next waits for a reply of a
 * given code and removes it. The bridge's listener counts each call in granted, so tests wait on
 * that counter before probing. tearDown stops the app and clears the static transport.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // Another process (pid 0): its reply Messenger and what reached it
    private final List<Message> received = new CopyOnWriteArrayList<>();
    /**
     * Message.obtain(m) keeps a copy, because the Looper recycles the original message once the
     * handler returns.
     */
    private final Messenger probe = new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m))));
    private final AtomicInteger granted = new AtomicInteger();
    private MessengerBroadcaster hub;
    private ServiceBridge bridge;
    private TestApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
        // transport is static, so clearing it keeps one test's bridge out of the next test.
        ProxyBuilder.transport = null;
    }

    // The app declares ApptimizeService in another process, whose hub answers the bind
    private void startWithService() throws Exception {
        ServiceInfo service = new ServiceInfo();
        service.name = ApptimizeService.class.getName();
        service.packageName = context.getPackageName();
        // A process name different from the package name puts the service in another process.
        // Without this entry, as in the single-process test, transport ends up a DefaultEventSink.
        service.processName = service.packageName + ":remote";
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        hub = new MessengerBroadcaster(new ConnectionManager(), context, null);
        // Binding to ApptimizeService yields the hub's binder, so the bridge talks to the hub
        // created just above.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ApptimizeService.class), hub.getMessenger().getBinder());
        ShadowProcess.setPid(5); // this process, apart from the probe
        app = TestApp.start(TestApp.METADATA);
        bridge = (ServiceBridge) ProxyBuilder.transport;
        bridge.setListener(granted::incrementAndGet);
    }

    private void send(int what, int pid) throws RemoteException {
        // arg1 carries the sender's pid, and replyTo routes the hub's answers to the probe.
        Message m = Message.obtain(null, what, pid, 0);
        m.replyTo = probe;
        hub.getMessenger().send(m);
    }

    // Takes the next message of that code that reached the probe
    private Message next(int what) throws InterruptedException {
        Message[] found = new Message[1];
        // found[0] is assigned inside the lambda so the matched message can be returned.
        // received.remove returns true once the message is taken, which ends the wait.
        TestApp.await(() -> received.stream().filter(m -> m.what == what).findFirst().map(m -> received.remove(found[0] = m)).orElse(false));
        return found[0];
    }

    @Test
    public void aStateChangeReachesAProcessThatRegistersLater() throws Exception {
        startWithService();
        app.manager.setMetric("score", 2.5);
        // The metric change comes before the stop; after the first grant, a late code 2 from pid 0
        // must still receive a code 4 and then a code 2.
        bridge.stop();
        TestApp.await(() -> granted.get() == 1);
        send(2, 0);
        next(4);
        next(2);
    }

    @Test
    public void inTheServiceProcessACallGoesStraightToTheHubAndOutToTheOthers() throws Exception {
        ConnectionManager connections = new ConnectionManager();
        connections.hub = hub = new MessengerBroadcaster(connections, context, null);
        // The bridge and the hub share one ConnectionManager whose hub field is already set, as
        // inside the service's own process.
        ProxyBuilder.transport = new ServiceBridge(connections, context, null);
        send(2, 0);
        next(4); // registered on the hub's thread before the call reaches the hub on this one
        new ProxyBuilder(this).build(null).send("m", new Object[]{7L, "x", 2.5});
        Bundle data = next(2).getData();
        // The leading 7L is not among the forwarded values: some bundle entry must equal exactly
        // {"x", 2.5}.
        assertTrue(data.keySet().stream().anyMatch(k -> data.get(k) instanceof Object[] && Arrays.equals(new Object[]{"x", 2.5}, (Object[]) data.get(k))));
        // An argument of plain Object type is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ProxyBuilder.transport.logError("k", "m", 1, new Object[]{new Object()}));
    }

    @Test
    public void theActiveRoleGoesToOneProcessAtATimeAndAStopReachesLateProcesses() throws Exception {
        startWithService();
        bridge.stop();
        TestApp.await(() -> granted.get() == 1);
        send(2, 0);
        send(4, 9);
        // After the stop, a code 4 from pid 9 is answered with code 3 carrying arg1 0.
        assertEquals(0, next(3).arg1);
        bridge.start();
        int tries = 0;
        // The restart is observed asynchronously, so the probe asks again, up to 100 times, until
        // a code 3 reply carries a nonzero arg1.
        do {
            send(4, 9);
        } while (next(3).arg1 == 0 && ++tries < 100);
        assertTrue(tries < 100);
        send(5, 9);
        // After a reset and another stop, wait for the second grant; a fresh code 2 must then be
        // answered with a code 5.
        bridge.reset();
        bridge.stop();
        TestApp.await(() -> granted.get() == 2);
        send(2, 0);
        next(5);
    }

    @Test
    public void theBackgroundTakesTheActiveRoleTheForegroundGivesItBackAndAShutdownStopsTheOthers() throws Exception {
        startWithService();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity sends the app to the background; after the first
        // grant, the reply's arg1 is 0.
        screen.pause().stop();
        TestApp.await(() -> granted.get() == 1);
        send(4, 9);
        assertEquals(0, next(3).arg1);
        screen.start().resume();
        // Resuming is observed asynchronously, so the wait resends code 4 until the reply's arg1
        // is 1.
        TestApp.await(() -> {
            try {
                send(4, 9);
                return next(3).arg1 == 1;
            } catch (Exception e) {
                // send and next throw checked exceptions that the await condition cannot declare,
                // so they are rethrown as AssertionError.
                throw new AssertionError(e);
            }
        });
        app.manager.shutdown();
        // After shutdown, a new code 2 registration must see a code 4, and a code 5 must arrive at
        // some point.
        TestApp.await(() -> {
            try {
                send(2, 0);
                return next(4) != null && received.stream().anyMatch(m -> m.what == 5);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aDroppedConnectionIsBoundAgainOnTheNextSend() throws Exception {
        startWithService();
        bridge.stop();
        TestApp.await(() -> granted.get() == 1);
        // Dropping the first connection must make the next stop bind again, which leaves two
        // recorded connections.
        shadowOf(context).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        bridge.stop();
        TestApp.await(() -> granted.get() == 2);
        assertEquals(2, shadowOf(context).getBoundServiceConnections().size());
    }

    @Test
    public void aSingleProcessAppUsesTheInProcessSinkAndTheNoOpHub() throws Exception {
        app = TestApp.start(TestApp.METADATA);
        // With no service declared in another process, the transport is a DefaultEventSink, the
        // process sink is a NoOpMessengerBridge, and the service's onBind hands out the instance's
        // own Messenger binder.
        assertTrue(ProxyBuilder.transport instanceof DefaultEventSink);
        assertTrue(Apptimize.instance().processSink instanceof NoOpMessengerBridge);
        assertSame(Apptimize.instance().getMessenger().getBinder(),
                Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void theSerialExecutorRunsTasksOneAtATimeInOrderPastAFailure() throws Exception {
        // Four pool threads could run tasks at the same time; SerialExecutor must still run them
        // one after another.
        SerialExecutor serial = new SerialExecutor(Executors.newFixedThreadPool(4));
        List<Integer> order = new CopyOnWriteArrayList<>();
        AtomicInteger running = new AtomicInteger();
        Integer[] expected = new Integer[20];
        for (int i = 0; i < 20; i++) {
            int n = expected[i] = i;
            serial.execute(() -> {
                // A task that finds another one running records -1, which breaks the equality with
                // 0 to 19 below.
                order.add(running.incrementAndGet() == 1 ? n : -1);
                running.decrementAndGet();
                // The exception thrown by task 3 must not stop the tasks queued after it.
                if (n == 3) {
                    throw new IllegalStateException();
                }
            });
        }
        TestApp.await(() -> order.size() == 20);
        assertEquals(Arrays.asList(expected), order);
    }
}
