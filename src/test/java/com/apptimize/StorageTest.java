/*
 * Tests the storage layer: PreferenceStore's typed values and its behaviour when its lock file
 * cannot be opened, SettingsStore loading, saving and merging flushes over a DataStore, and
 * CacheDatabase when its file cannot be created. The table field answers DatabaseProvider and
 * DatabaseHandle calls from an in-memory map through a dynamic proxy and records every written
 * value, in order, in written. Each save notice from the SettingsStore increments saves. tearDown
 * initializes the preference store again against the real application, undoing a context that
 * redirects its files.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = PreferenceStore.getInstance();
    private final Map<String, String> rows = new ConcurrentHashMap<>();
    private final List<String> written = new CopyOnWriteArrayList<>();
    private final AtomicInteger saves = new AtomicInteger();
    // A key-value table in memory, standing for the SQLite store
    private final DataStore table = () -> (DatabaseProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DatabaseProvider.class, DatabaseHandle.class}, (proxy, m, a) -> {
                // The proxy returns itself from openReader and openWriter, so one object serves as
                // both provider and handle; get, put and remove go to rows by method name, and any
                // other method does nothing and returns null.
                switch (m.getName()) {
                    case "openReader":
                    case "openWriter":
                        return proxy;
                    case "getValue":
                        return rows.get(a[0]);
                    case "putValue":
                        written.add((String) a[1]);
                        return rows.put((String) a[0], (String) a[1]);
                    case "removeValue":
                        return rows.remove(a[0]);
                    default:
                        return null;
                }
            });
    private final SettingsStore settings = new SettingsStore(new LifecycleListener() {
        @Override
        public void onSettingsSaved() {
            saves.incrementAndGet();
        }
    }, table, new ApptimizeConfig(new ApptimizeOptions(), null, "1", true));

    @After
    public void tearDown() {
        prefs.initStorage(app);
    }

    /**
     * Registers a Long setting under key, backed by one AtomicReference: onValue writes into it
     * and getValue reads it, so the test changes and inspects the setting through the returned
     * reference, and isCleared is true while it holds null.
     */
    private AtomicReference<Long> setting(String key, Long value) {
        AtomicReference<Long> field = new AtomicReference<>(value);
        settings.register(new LongParser(), new ValueCallback<Long>() {
            public String getKey() {
                return key;
            }

            public void onValue(Long v) {
                field.set(v);
            }

            public boolean isCleared() {
                return field.get() == null;
            }

            public Long getValue() {
                return field.get();
            }
        });
        return field;
    }

    @Test
    public void preferencesKeepTypedValuesAndGiveDefaultsForAbsentKeys() {
        Date date = new Date(5);
        // Keys that are absent return the caller's default; after the setters run, each getter
        // returns the stored typed value instead.
        assertTrue(prefs.getBoolean(app, "b", true));
        assertEquals(7, prefs.getLong(app, "l", 7));
        assertEquals(date, prefs.getDate(app, "d", date));
        prefs.setBoolean(app, "b", false);
        prefs.setLong(app, "l", 9);
        prefs.setDate(app, "d", new Date(1234));
        prefs.setString(app, "s", "v");
        assertFalse(prefs.getBoolean(app, "b", true));
        assertEquals(9, prefs.getLong(app, "l", 7));
        assertEquals(new Date(1234), prefs.getDate(app, "d", date));
        // runWhenReady passes in the current values and an editor; this edit appends ! to v, and
        // the following getString already sees v!.
        prefs.runWhenReady(app, (current, editor) -> editor.putString("s", current.getString("s", "") + "!"));
        assertEquals("v!", prefs.getString(app, "s", null));
    }

    @Test
    public void aLockFileThatCannotBeOpenedLeavesTheInProcessLock() throws Exception {
        // A plain file named blocker means blocker/files cannot be created as a directory, so the
        // lock file under it cannot be opened.
        File blocker = new File(app.getFilesDir(), "blocker");
        blocker.createNewFile();
        prefs.initStorage(new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return new File(blocker, "files");
            }
        });
        prefs.setString(app, "k", "v");
        // The write and then the read on another thread must both finish within five seconds, so
        // the in-process lock alone still guards access and is released after each use.
        FutureTask<String> read = new FutureTask<>(() -> prefs.getString(app, "k", null));
        Thread thread = new Thread(read);
        thread.setDaemon(true);
        thread.start();
        assertEquals("v", read.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void settingsLoadFromTheStoreAndSaveBack() throws Exception {
        rows.put("n", "5");
        rows.put("bad", "x");
        // n takes 5 from its row; bad holds x, which does not parse, so it keeps its 1; absent has
        // no row and is null after loadAll even though it started at 3.
        AtomicReference<Long> n = setting("n", null);
        AtomicReference<Long> bad = setting("bad", 1L);
        AtomicReference<Long> absent = setting("absent", 3L);
        settings.loadAll();
        assertEquals(5L, (long) n.get());
        assertEquals(1L, (long) bad.get());
        assertNull(absent.get());
        n.set(8L);
        bad.set(null);
        // saveAll writes n as 8 and removes the row of the cleared bad, leaving only n, and the
        // listener hears of the whole save once.
        settings.saveAll();
        assertEquals(Collections.singletonMap("n", "8"), rows);
        assertEquals(1, saves.get());
    }

    @Test
    public void flushRequestsWhileOneIsPendingAreMerged() throws Exception {
        AtomicReference<Long> n = setting("n", 1L);
        // Both requests are made before the first flush runs and are merged into one write of 1;
        // the later request with delay 0 writes 2, so written holds exactly 1 then 2.
        settings.scheduleFlush(100);
        settings.scheduleFlush(100);
        TestApp.await(() -> !written.isEmpty());
        n.set(2L);
        settings.scheduleFlush(0);
        TestApp.await(() -> written.contains("2"));
        assertEquals(asList("1", "2"), written);
    }

    @Test
    public void aDatabaseThatCannotBeOpenedReadsEmptyAndWritesNowhere() throws Exception {
        File blocker = new File(app.getFilesDir(), "blocker");
        blocker.createNewFile();
        // A single worker; the task count at the end shows how many tasks reached it during all
        // the calls below.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // The database path lies under a plain file, so the database cannot be opened.
        CacheDatabase db = new CacheDatabase(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return new File(blocker, "db");
            }
        }, StoreType.PRIMARY, executor);
        DataStore store = () -> db;
        // With the database unavailable, save stores nothing and load returns null.
        store.save("s");
        assertNull(store.load());
        DatabaseHandle writer = db.openWriter();
        // The writer accepts events, markSuccessful and close without error, yet the reader then
        // counts and lists no events.
        writer.addEvents(Collections.singletonList(new JSONObject()));
        writer.markSuccessful();
        writer.close();
        DatabaseAccess reader = db.openReader();
        assertEquals(0, reader.getEventCount());
        assertTrue(reader.getEvents().isEmpty());
        reader.close();
        assertEquals(1, executor.getTaskCount());
    }
}
