/*
 * Bridges client calls to a bound Android service over Messenger IPC. Each logging or lifecycle
 * call packs its data, usually with the process id, into a Message with a numeric what code.
 * Inside the service process, events and errors go straight to the ConnectionManager; every other
 * case is queued on a serial executor as an EnqueueEventTask. Sending binds on demand through
 * close(), then waits on a latch that registerClient releases after a successful registration
 * send; a dead service resets the latch and the messenger. verifyChecksum and handleMismatch read
 * incoming Messages carrying store keys and checksums and compare them with the local store.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceBridge extends EventSink2 {
    static final String TAG;
    private static final String[] STRINGS;
    final Context context;
    final ApptimizeConfig eventDispatcher;
    /**
     * Maps a store key to the scheduled ChecksumReportTask for it, so each key has at most one
     * report waiting.
     */
    private Map<String, Future> pendingReports;
    private final ConnectionManager connectionManager;
    Messenger serviceMessenger;
    private Messenger replyMessenger;
    private HandlerProvider handlerProvider;
    private ServiceConnection serviceConnection;
    ClientListener listener;
    /**
     * Read and written only under the lock on this, so concurrent close() calls issue a single
     * bindService; only resetConnection clears it.
     */
    private boolean binding;
    boolean shutdownRequested;
    /**
     * Count of one; resetConnection replaces it rather than reusing it, so each new connection
     * needs its own countDown.
     */
    private CountDownLatch connectedLatch;
    private final int pid;
    private SerialExecutor executor;

    /**
     * Clearing binding lets the next close() call bindService again, and the fresh latch makes
     * later sendMessage calls block until registerClient succeeds on the new connection.
     */
    public void resetConnection() {
        this.serviceMessenger = null;
        this.connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            this.binding = false;
        }
    }

    public ServiceBridge(ConnectionManager connectionManager, Context context, ApptimizeConfig eventDispatcher) {
        boolean flag = ConnectionManager.flag;
        this.listener = null;
        this.serviceMessenger = null;
        this.binding = false;
        this.shutdownRequested = false;
        this.connectedLatch = new CountDownLatch(1);
        this.pendingReports = new HashMap<>();
        this.executor = new SerialExecutor(Executors.newSingleThreadExecutor());
        this.serviceConnection = new ConnectionCallback(this);
        this.connectionManager = connectionManager;
        this.context = context;
        this.eventDispatcher = eventDispatcher;
        this.pid = Process.myPid();
        this.handlerProvider = HandlerProvider.getInstance();
        // A Messenger built on a Handler delivers incoming messages to that handler, so replies
        // addressed to replyMessenger are processed on the provider's looper thread.
        this.replyMessenger = new Messenger(new IncomingMessageHandler(this, this.handlerProvider.getLooper()));
        if (flag) {
            RuntimeFlags.toggled = !RuntimeFlags.toggled;
        }
    }

    @Override
    public int getVersion() {
        // Returns the process id captured at construction.
        return this.pid;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (this.binding) {
                return;
            }
            this.binding = true;
        }
        // Flag value 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not
        // running; binding stays true afterwards, so repeat calls return early.
        this.context.bindService(new Intent(this.context, ApptimizeService.class), this.serviceConnection, 1);
    }

    /**
     * Blocks with no timeout until connectedLatch reaches zero; an interrupt surfaces as
     * InterruptedException, which sendMessage logs without retrying.
     */
    private void awaitConnection() throws InterruptedException {
        close();
        this.connectedLatch.await();
    }

    /**
     * Sends what code 2 with the pid and replyMessenger as replyTo, and counts the latch down only
     * after a send that does not throw; a failed registration leaves awaitConnection callers
     * waiting.
     */
    final void registerClient() {
        boolean flag = ConnectionManager.flag;
        Bundle bundle = new Bundle();
        bundle.putInt(STRINGS[20], this.pid);
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = this.replyMessenger;
        message.setData(bundle);
        boolean retry = true;
        int attempts = 0;
        // Retries up to three times when the binder transaction is too large
        while (retry && attempts < 3) {
            // Only a too-large failure sets retry again, so any other outcome ends the loop after
            // one pass.
            retry = false;
            try {
                this.serviceMessenger.send(message);
                this.connectedLatch.countDown();
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        // Waits 30 ms before resending the same Message; if all three attempts are
                        // too large, the loop ends with no log entry and the latch still closed.
                        Thread.sleep(30);
                    } catch (InterruptedException interrupted) {
                        if (flag) {
                            Logger.errorTaggedWithThrowable(TAG, STRINGS[21], e);
                        }
                    }
                } else {
                    Logger.errorTaggedWithThrowable(TAG, STRINGS[21], e);
                }
            }
            attempts++;
            // While ConnectionManager.flag is set, the loop stops after its first attempt whatever
            // the outcome.
            if (flag) {
                return;
            }
        }
    }

    final void onDisconnect() {
    }

    final void sendMessage(Message message) {
        boolean flag = ConnectionManager.flag;
        boolean retry = true;
        int attempts = 0;
        // Retries up to three times when the binder transaction is too large or the service process died
        while (retry && attempts < 3) {
            retry = false;
            try {
                // Called on every attempt: after a dead service, resetConnection has cleared
                // binding, so this rebinds and waits on the new latch before resending.
                awaitConnection();
                this.serviceMessenger.send(message);
            } catch (DeadObjectException e) {
                resetConnection();
                retry = true;
            } catch (InterruptedException e) {
                Logger.errorTaggedWithThrowable(TAG, STRINGS[13], e);
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException interrupted) {
                        if (flag) {
                            Logger.errorTaggedWithThrowable(TAG, STRINGS[14], e);
                        }
                    }
                } else {
                    Logger.errorTaggedWithThrowable(TAG, STRINGS[14], e);
                }
            }
            attempts++;
            if (flag) {
                return;
            }
        }
    }

    @Override
    public void logEvent(String eventName, String category, long checksum, Object[] args) {
        // Validation runs before anything is bundled. For example, in a client process the call
        // builds a what-1 Message with five bundle entries and queues it; in the service process
        // handleEvent receives it synchronously and nothing is queued.
        ArgumentValidator.validate(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[15], eventName);
        bundle.putString(STRINGS[17], category);
        bundle.putLong(STRINGS[16], checksum);
        bundle.putInt(STRINGS[19], this.pid);
        bundle.putSerializable(STRINGS[18], args);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        if (this.connectionManager.isServiceProcess()) {
            this.connectionManager.handleEvent(message);
            if (!ConnectionManager.flag) {
                return;
            }
        }
        this.executor.execute(new EnqueueEventTask(this, message));
    }

    @Override
    public void logError(String errorName, String category, long checksum, Object[] args) {
        // Same shape as logEvent but uses what code 3, different bundle keys, and handleMetric
        // when running in the service process.
        ArgumentValidator.validate(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[10], errorName);
        bundle.putString(STRINGS[7], category);
        bundle.putLong(STRINGS[6], checksum);
        bundle.putInt(STRINGS[8], this.pid);
        bundle.putSerializable(STRINGS[9], args);
        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        if (this.connectionManager.isServiceProcess()) {
            this.connectionManager.handleMetric(message);
            if (!ConnectionManager.flag) {
                return;
            }
        }
        this.executor.execute(new EnqueueEventTask(this, message));
    }

    @Override
    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        // What code 4 carries the pid in arg1 and, unlike start's what code 5, also sets replyTo.
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = Process.myPid();
        message.replyTo = this.replyMessenger;
        this.executor.execute(new EnqueueEventTask(this, message));
    }

    @Override
    public void start() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = Process.myPid();
        this.executor.execute(new EnqueueEventTask(this, message));
    }

    @Override
    public void reset() {
        // shutdownRequested is set only here and never cleared, so each instance queues at most
        // one what-6 message.
        if (!this.shutdownRequested) {
            this.shutdownRequested = true;
            Message message = Message.obtain();
            message.what = 6;
            this.executor.execute(new EnqueueEventTask(this, message));
        }
    }

    /**
     * Refreshes the cached checksum under the CachedValue's lock and compares it with the one in
     * the message. A mismatch at 0 ms schedules a report for 2000 ms; a matching message for the
     * same key at 500 ms cancels it, while another mismatch at 500 ms replaces it with one due at
     * 2500 ms.
     */
    final void verifyChecksum(Message message) {
        Bundle data = message.getData();
        String key = data.getString(STRINGS[12]);
        long expectedChecksum = data.getLong(STRINGS[11]);
        CachedValue cachedValue = this.connectionManager.getStore(key).getCachedValue();
        synchronized (cachedValue) {
            cachedValue.refresh();
            long currentChecksum = cachedValue.getValue();
            if (expectedChecksum != currentChecksum) {
                Future future = this.pendingReports.get(key);
                if (future != null) {
                    // cancel(false) lets a report that has already started finish rather than
                    // interrupting it.
                    future.cancel(false);
                }
                this.pendingReports.put(key, SchedulerHolder.scheduledExecutor.schedule(new ChecksumReportTask(this, key, expectedChecksum, currentChecksum), 2000, TimeUnit.MILLISECONDS));
                if (!ConnectionManager.flag) {
                    return;
                }
            }
            // Reached on a match; cancels and removes any report still pending for this key.
            Future pending = this.pendingReports.get(key);
            if (pending != null) {
                pending.cancel(false);
                this.pendingReports.remove(key);
            }
        }
    }

    /**
     * Recomputes the checksum from the named store for the event and its arguments. When it
     * differs from the sent value and the event name is not STRINGS[1], logs a warning and
     * dispatches CHECKSUM_MISMATCH with both values.
     */
    final void handleMismatch(Message message) {
        Bundle data = message.getData();
        String storeName = data.getString(STRINGS[2]);
        String eventName = data.getString(STRINGS[4]);
        long expectedChecksum = data.getLong(STRINGS[0]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[5]);
        long actualChecksum = this.connectionManager.getStore(storeName).computeChecksum(eventName, args);
        if (expectedChecksum != actualChecksum && !STRINGS[1].equals(eventName)) {
            Logger.warning(TAG, String.format(STRINGS[3], eventName, storeName, Arrays.toString(args), expectedChecksum, actualChecksum));
            this.eventDispatcher.dispatch(EventType.CHECKSUM_MISMATCH, new MismatchReport(this, storeName, eventName, args, expectedChecksum, actualChecksum));
        }
    }

    static {
        // Encoded string table, decoded with a repeating five-value XOR key
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        // Entries are decoded in order, so each STRINGS[n] lookup elsewhere gets the entry at the
        // same position in the encoded table.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        // TAG is set after STRINGS, and both exist before any instance method can run.
        TAG = ServiceBridge.class.getSimpleName();
    }

    /**
     * Each char is XORed with a key picked by its index modulo 5, so index 7 uses 54 and index 10
     * uses 68; applying the same pass twice returns the input. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
