/*
 * Checks the image loader and the resource sync handler against a real PNG written to a temporary
 * folder. It covers caching images named by new metadata, loading a batch of URIs while skipping
 * ones that cannot be read, mapping drawables to URIs and back, and how strict and lenient modes
 * report resource fetch failures. setUp builds a 2x2 PNG and a loader on the shared thread pool.
 * config() wraps URIs or resource names in the bindings of one hotfix record under a single key.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final String key = new KnownKeySet().iterator().next();
    private ImageLoader loader;
    private byte[] png;
    private URI image;

    static final class Result extends Callback {
        final AtomicInteger ok = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();

        @Override
        public void onSuccess() {
            ok.incrementAndGet();
        }

        @Override
        public void onFailure() {
            failed.incrementAndGet();
        }
    }

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 2x2 ARGB bitmap as PNG, so the tests have real bytes to store and
        // decode.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        image = Files.write(folder.newFile("a.png").toPath(), png).toUri();
        ApptimizeConfig config = new ApptimizeConfig(new ApptimizeOptions(), new UserIdentity(null, "u"), "1", true);
        loader = new ImageLoader(RuntimeEnvironment.getApplication(), new EventDispatcher(), ExecutorHolder.threadPool, new UiHandler(), config);
    }

    // a config with one record whose bindings hold these image (or resource) values
    private ExperimentConfig config(Object... values) throws Exception {
        JSONArray bindings = new JSONArray();
        for (Object value : values) {
            // Each value is stored as a string, so URIs and plain resource names go into the
            // bindings the same way.
            bindings.put(new JSONObject().put("key", key).put("value", value.toString()));
        }
        return ExperimentConfig.fromJson(new JSONObject().put("id", 1).put("hotfixes",
                new JSONArray().put(new JSONObject().put("id", 3).put("bindings", bindings))), null);
    }

    @Test
    public void imagesOfNewMetadataAreCachedBeforeItApplies() throws Exception {
        TestApp app = TestApp.start(ActivityViewTrackerTest.metadata(1, ActivityViewTrackerTest.binding("logo", key, image.toString())));
        try {
            // The loader from setUp is a separate instance, yet it is expected to read the bytes
            // that the started app cached.
            assertArrayEquals(png, loader.cache.read(image));
        } finally {
            app.stop();
        }
    }

    @Test
    public void loadAndStoreDownloadsOrReadsTheCacheSkipsFailuresAndMapsDrawablesToUris() throws Exception {
        // cachedOnly has bytes in the cache but no file, missing has neither, and image has both a
        // file and a cache entry.
        URI cachedOnly = new File(folder.getRoot(), "gone.png").toURI();
        URI missing = new File(folder.getRoot(), "none.png").toURI();
        loader.cache.storeBytes(cachedOnly, png);
        Result result = new Result();
        loader.loadAndStore(config(missing, image, cachedOnly), result);
        // One onSuccess for the whole batch, even though the missing entry fails; afterwards image
        // and cachedOnly count as cached and missing does not.
        assertEquals(1, result.ok.get());
        assertTrue(loader.isCached(config(image, cachedOnly).getRecords()));
        assertFalse(loader.isCached(config(missing).getRecords()));

        // The sink resolves URIs to drawables through the cache and remembers the URI each
        // drawable came from.
        DrawableCache sink = loader.createSink();
        Drawable drawable = sink.loadDrawable(image);
        assertEquals(image, sink.toUri(drawable));
        assertNotNull(sink.loadDrawable(cachedOnly));
        assertNull(sink.loadDrawable(missing));
        // A drawable the sink did not load has no URI until it is stored; after that its URI
        // resolves back to the same object.
        Drawable own = new ColorDrawable();
        try {
            sink.toUri(own);
            fail();
        } catch (URISyntaxException expected) {
        }
        sink.store(own);
        assertSame(own, sink.loadDrawable(sink.toUri(own)));
    }

    @Test
    public void loadUrisCallsBackWhenTheBatchIsDone() throws Exception {
        Result result = new Result();
        loader.loadUris(config(image).getRecords(), result);
        // The batch callback is expected on the main looper, so the looper is drained before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.ok.get());
    }

    @Test
    public void resourceSyncFetchesMissingHashesAndReportsFailuresByMode() throws Exception {
        Files.write(folder.newFile("a1").toPath(), png);
        // Resource names resolve against the temporary folder's URI, where only a1 exists as a
        // file.
        SyncManager sync = new SyncManager(folder.getRoot().toURI().toString(), Executors.newSingleThreadExecutor(), v -> null);
        Result strict = new Result();
        Result lenient = new Result();
        // The same two names go through both modes: the strict load reports one failure for b2 and
        // no success, while the lenient request reports success.
        sync.getHandler().loadAndStore(config("a1", "b2"), strict);
        sync.getHandler().loadRequest(config("a1", "b2"), lenient);
        TestApp.await(() -> strict.failed.get() == 1 && lenient.ok.get() == 1);
        assertEquals(0, strict.ok.get());
        assertArrayEquals(png, sync.downloadedResources.get("a1"));

        Result again = new Result();
        // a1 is now in downloadedResources, so a strict load of it alone succeeds.
        sync.getHandler().loadAndStore(config("a1"), again);
        assertEquals(1, again.ok.get());
    }
}
