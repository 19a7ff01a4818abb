/*
 * Acts as the hub that relays value changes between processes over Android Messengers. A process
 * registers with its pid and reply Messenger, then gets an acknowledgement and either a stop
 * message or a replay of the last bundle stored per key and method. Broadcasts are relayed to
 * registered processes after dead pids are pruned. Update messages are checked against the local
 * store's checksum, and a mismatch is logged and dispatched as an event. A single active pid is
 * granted on request. getMessenger wraps a MessageDispatcher holding this object and the
 * HandlerProvider looper.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of all Messengers registered in each process. Accepts new broadcasts from any process
 * and re-broadcasts them out to all other processes.
 */
class MessengerBroadcaster extends ProcessEventSink {

    static final String TAG = MessengerBroadcaster.class.getSimpleName();

    private static final String[] STRINGS;

    // strings are kept XOR-masked and decoded when the class is loaded
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * Each character is XORed with a mask picked by its index modulo 5, so index 6 uses 119. The
     * result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    private final ConnectionManager connectionManager;
    private final Context context;
    /**
     * Registered pids, pruned together with replyMessengers when a process is no longer running.
     */
    private Set<Integer> pids = new HashSet<>();
    private Map<Integer, Messenger> replyMessengers = new HashMap<>();
    /**
     * Latest broadcast bundle per key-and-method string, replayed to each process that registers
     * later.
     */
    private Map<String, Bundle> pendingBundles = new HashMap<>();
    private Messenger messenger = null;
    private HandlerProvider handler;
    /**
     * Set only by notifyStopped and never reset, so every later registrant is told to stop.
     */
    private boolean stopped = false;
    /**
     * Per key, the pids whose updates arrived since broadcastValue last emptied the set.
     * handleUpdate and isActiveFor read its size.
     */
    private Map<String, Set<Integer>> pidsByKey = new HashMap<>();
    private final ApptimizeConfig eventDispatcher;
    /**
     * Pid holding the active role; 0 means the role is free.
     */
    private int activePid = 0;
    private final int myPid;

    public MessengerBroadcaster(ConnectionManager connectionManager, Context context, ApptimizeConfig eventDispatcher) {
        this.connectionManager = connectionManager;
        this.context = context;
        this.eventDispatcher = eventDispatcher;
        this.myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            handler = HandlerProvider.getInstance();
            messenger = new Messenger(new MessageDispatcher(this, handler.getLooper()));
        }
        return messenger;
    }

    /**
     * Creates an empty set on first lookup, so callers always get a live set whose changes stay in
     * the map.
     */
    private Set<Integer> pidsFor(String key) {
        if (!pidsByKey.containsKey(key)) {
            pidsByKey.put(key, new HashSet<Integer>());
        }
        return pidsByKey.get(key);
    }

    /**
     * Makes up to three attempts, retrying only on TransactionTooLargeException after a 30 ms
     * sleep. Any other RemoteException is logged once, and the message is dropped. Example: two
     * too-large failures then success means three sends, while three too-large failures end the
     * loop with nothing logged.
     */
    private void sendSafely(Messenger messenger, Message message) {

        int retries = 0;
        boolean shouldRetry;

        do {

            shouldRetry = false;

            try {

                messenger.send(message);

            }
            catch (RemoteException e) {

                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    shouldRetry = true;

                    try {
                        Thread.sleep(30);
                    }
                    catch (InterruptedException e1) {
                        if (ConnectionManager.flag) {
                            Logger.errorTaggedWithThrowable(TAG, STRINGS[7], e);
                        }
                    }
                }
                else {
                    Logger.errorTaggedWithThrowable(TAG, STRINGS[7], e);

                }


            }

            retries++;
            if (ConnectionManager.flag) {
                break;
            }
        }
        while (shouldRetry && retries < 3);
    }

    /**
     * Stores the reply Messenger under the pid read from the bundle, replacing any earlier one for
     * that pid, and acknowledges with what 4. When stopped, it also sends what 5 and skips the
     * replay; otherwise each stored bundle is resent as what 2.
     */
    public void handleRegister(Message msg) {
        Bundle data = msg.getData();
        int pid = data.getInt(STRINGS[4]);

        pids.add(pid);
        replyMessengers.put(pid, msg.replyTo);

        Message reply = Message.obtain();
        reply.what = 4;
        sendSafely(msg.replyTo, reply);

        if (stopped) {
            Message stopMsg = Message.obtain();
            stopMsg.what = 5;
            sendSafely(msg.replyTo, stopMsg);
            if (!ConnectionManager.flag) {
                return;
            }
        }

        for (Map.Entry<String, Bundle> entry : pendingBundles.entrySet()) {
            Message pendingMessage = Message.obtain();
            pendingMessage.what = 2;
            pendingMessage.setData(entry.getValue());

            sendSafely(msg.replyTo, pendingMessage);
            if (ConnectionManager.flag) {
                break;
            }
        }
    }

    /**
     * Records the sending pid under the key. For a message from another process, it recomputes the
     * checksum from the local store with the same method and arguments. The store's lock is
     * released at the end whether or not a mismatch was found, including for this process's own
     * updates.
     */
    @Override
    public void handleUpdate(Message msg) {

        Bundle data = msg.getData();
        String key = data.getString(STRINGS[9]);
        String method = data.getString(STRINGS[10]);
        long originalValue = data.getLong(STRINGS[8]);
        Object[] args = (Object[])data.getSerializable(STRINGS[11]);

        ConnectionManager.Store store = connectionManager.getStore(key);

        int originPid = data.getInt(STRINGS[13]);
        pidsFor(key).add(originPid);

        if (originPid != myPid) {
            // compute our value for it and see if it doesn't match.
            long newValue = store.computeChecksum(method, args);

            // Example: the set holds only sender A and the values differ, so this reports and adds
            // this process, making the size 2. A second differing update from A before
            // broadcastValue empties the set is not reported.
            if (pidsFor(key).size() == 1 && originalValue != newValue) {
                // only the sending process is recorded for this key and our value differs, so report it
                pidsFor(key).add(myPid);

                Logger.warning(TAG, String.format(STRINGS[12], method, key, Arrays.toString(args), originalValue, newValue));
                eventDispatcher.dispatch(Events.VALUE_MISMATCH, new MismatchReport(this, key, method, args, originalValue, newValue));
            }
        }

        store.getLock().release();
    }

    /**
     * Message.obtain(msg) copies the incoming message, which is relabelled what 2. Pruning runs
     * first so that pids that have exited are dropped before sending.
     */
    @Override
    public void handleBroadcast(Message msg) {
        Message message = Message.obtain(msg);
        message.what = 2;

        pruneDeadProcesses();

        // broadcast to other processes
        for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
            sendSafely(entry.getValue(), message);
            if (ConnectionManager.flag) {
                break;
            }
        }

        // keep the latest data per key so that processes registering later receive it
        Bundle data = msg.getData();
        String method = data.getString(STRINGS[2]);
        // The bundle is stored under the two bundle strings joined, so a later broadcast for the
        // same pair replaces it.
        String pendingBundleKey = data.getString(STRINGS[3]) + "" + method;

        pendingBundles.put(pendingBundleKey, data);
    }

    /**
     * Grants the requesting process the active role if no other process holds it.
     */
    final void handleSetActive(Message msg) {
        // Replies what 3 with arg1 1 on a grant and 0 on a refusal, and a repeat request from the
        // holder is granted again. Example: with activePid 0, a request from 123 is granted, and a
        // later request from 456 gets 0 until 123 clears the role.
        Message reply = Message.obtain();
        reply.what = 3;

        if (activePid == 0 || activePid == msg.arg1) {
            activePid = msg.arg1;
            reply.arg1 = 1;
        }
        else {
            reply.arg1 = 0;
        }

        sendSafely(msg.replyTo, reply);
    }

    /**
     * Releases the active role if the given process holds it.
     */
    final void handleClearActive(Message msg) {
        // A request from a pid that does not hold the role is ignored, and no reply is sent in
        // either case.
        if (activePid == msg.arg1) {
            activePid = 0;
        }
    }

    /**
     * Only the first call sends anything: every registered process gets what 5, and later
     * registrants receive it through handleRegister.
     */
    final void notifyStopped() {
        if (!stopped) {
            stopped = true;

            Message stopMsg = Message.obtain();
            stopMsg.what = 5;
            for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
                sendSafely(entry.getValue(), stopMsg);
                if (ConnectionManager.flag) {
                    break;
                }
            }
        }
    }

    /**
     * Forgets processes that are no longer running.
     */
    private void pruneDeadProcesses() {
        // If the ActivityManager or its process list is unavailable, a warning is logged and every
        // pid is kept. Otherwise each pid missing from the running list is removed from pids and
        // replyMessengers, through the iterator so the set can shrink while it is walked.
        ActivityManager am = (ActivityManager) context.getSystemService(STRINGS[1]);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            Logger.warning(TAG, STRINGS[0]);
            return;
        }

        Set<Integer> existingPids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            existingPids.add(process.pid);
            if (ConnectionManager.flag) {
                break;
            }
        }

        Iterator<Integer> pidIterator = this.pids.iterator();
        while (pidIterator.hasNext()) {
            Integer pid = pidIterator.next();
            if (!existingPids.contains(pid)) {
                pidIterator.remove();
                replyMessengers.remove(pid);
            }
            if (ConnectionManager.flag) {
                break;
            }
        }
    }

    /**
     * Example: a set of just {42} gives true for 42 and false for 7, while {42, 7} gives false for
     * both.
     */
    private boolean isActiveFor(int pid, String key) {
        return pidsFor(key).size() == 1 && pidsFor(key).contains(pid);
    }


    /**
     * Broadcast to each process message
     *
     * @param key The key that has changed.
     * @param value The new value.
     */
    @Override
    public void broadcastValue(String key, long value) {
        // Sends what 1 with the key and value to the processes that pass the filter below.
        // Afterwards the key's pid set is emptied, so the next round of updates starts fresh and
        // handleUpdate's single-sender check applies again.
        pruneDeadProcesses();

        Message message = Message.obtain();
        message.what = 1;

        Bundle data = new Bundle();
        data.putString(STRINGS[5], key);
        data.putLong(STRINGS[6], value);

        message.setData(data);

        for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
            // skip our own process and a process that is the only one recorded for this key
            if (ConnectionManager.flag || (!entry.getKey().equals(myPid) && !isActiveFor(entry.getKey(), key))) {
                sendSafely(entry.getValue(), message);
                if (ConnectionManager.flag) {
                    break;
                }
            }
        }

        // clear the set of processes recorded for this key
        pidsFor(key).clear();
    }
}
