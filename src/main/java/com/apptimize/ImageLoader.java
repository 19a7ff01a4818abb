/*
 * Finds image URIs in experiment bindings, loads or receives their bitmaps, and keeps them as
 * Drawables keyed by URI. resolveUris passes each BindingSnapshot whose key is known to a per-key
 * BindingConverter, and every one of these converters feeds the same UriCollector. requestUris
 * then marks each missing URI as pending and, by its scheme, sends it to the listener, sends it to
 * the BitmapFetcher, or drops it. Bitmaps come back through onBitmapLoaded, including data that
 * arrives via handleResponse. Once the newest request has no pending URIs, notifyIfDone posts a
 * BatchFlushTask and prunes the cache. The methods that change the pending set, the drawables and
 * the request sequence are synchronized on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements Preprocessor, LifecycleListener {
    public static boolean debugFlag;

    final ApptimizeConfig config;
    /**
     * Loaded images by URI; a URI present here is skipped by requestUris and counts as loaded in
     * isCached.
     */
    Map<URI, Drawable> drawables = new HashMap();
    /**
     * Reverse lookup from Drawable to URI; as a WeakHashMap, it lets an entry go once nothing else
     * holds the drawable.
     */
    Map<Drawable, URI> drawableUris = new WeakHashMap();
    /**
     * URIs of the newest request that still await a bitmap; when this set is empty, the batch is
     * complete.
     */
    private Set<URI> pendingUris = new HashSet();
    /**
     * Request number under which each URI was sent to the listener, so that handleResponse can
     * pass the matching id to onBitmapLoaded.
     */
    private Map<URI, Integer> uriRequestIds = new HashMap();
    final Context context;
    private final EventDispatcher taskRunner;
    final BitmapFetcher bitmapFetcher;
    private Map<String, BindingConverter> converters;
    private UriCollector resultCollector;
    final ImageCache cache = new ImageCache(this);
    /**
     * Callbacks per request id; requestUris clears this map and registers only the callback of the
     * newest request.
     */
    Map<Integer, List<Callback>> callbacks = new ConcurrentHashMap();
    /**
     * Incremented by each requestUris call; notifyIfDone acts only for the current value.
     */
    private int requestSeq = 0;
    MethodDispatcher reporter;

    MethodDispatcher metrics;

    ImageRequestListener listener;

    /**
     * Keeps the application context, not the one passed in, and binds two dispatchers to the
     * config's message bus; if a method lookup fails, this is logged and the dispatcher not yet
     * built stays null.
     */
    public ImageLoader(Context context, EventDispatcher eventDispatcher, ExecutorService executorService, UiHandler uiHandler, ApptimizeConfig config) {
        boolean debugFlag = ImageLoader.debugFlag;
        this.context = context.getApplicationContext();
        this.taskRunner = eventDispatcher;
        this.config = config;
        try {
            this.reporter = new ReflectiveBinder(this).addMethod(strings[13], ImageLoader.class.getDeclaredMethod("", String.class)).build(config.getMessageBus());
            this.metrics = new ReflectiveBinder(this).addMethod(strings[12], ImageLoader.class.getDeclaredMethod("", String.class)).build(config.getMessageBus());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorTaggedWithThrowable(TAG, strings[14], e);
        }
        this.bitmapFetcher = new BitmapFetcher(new BitmapLoadListener(this), context, executorService, uiHandler, this.cache);
        this.resultCollector = new UriCollector();
        this.converters = new HashMap();

        // One converter per known key, all sharing resultCollector, so converting any binding adds
        // its URIs to the same collector.
        for (String str : KNOWN_KEYS) {
            this.converters.put(str, BindingConverter.create(this.resultCollector));
            if (debugFlag) {
                break;
            }
        }
        if (FeatureFlags.enabled) {
            ImageLoader.debugFlag = !debugFlag;
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void loadAndStore(Metadata metadata, Callback callback) {
        // Loads synchronously from the fetcher; a null bitmap is logged and skipped, and the
        // callback succeeds even if every load failed.
        boolean debugFlag = ImageLoader.debugFlag;
        for (URI uri : resolveUris(metadata.getRecords())) {
            Bitmap bitmap = this.bitmapFetcher.getBitmap(uri);
            if (bitmap == null) {
                ApptimizeLogger.warningTagged(TAG, String.format(strings[15], uri));
                if (!debugFlag) {
                    continue;
                }
            }
            storeBitmap(uri, bitmap);
            if (debugFlag) {
                break;
            }
        }
        callback.onSuccess();
    }

    @Override
    public void loadRequest(Metadata metadata, Callback callback) {
        loadUris(metadata.getRecords(), callback);
    }

    public void setListener(ImageRequestListener listener) {
        this.listener = listener;
    }

    public void loadUris(List<ExperimentRecord> list, Callback callback) {
        // With no URIs to load, the callback succeeds at once and no request number is used up.
        List<URI> uris = resolveUris(list);
        if (uris.isEmpty()) {
            callback.onSuccess();
            if (!debugFlag) {
                return;
            }
        }
        requestUris(uris, callback);
    }

    /**
     * Synchronized because the shared collector is reset and refilled on every call.
     */
    private synchronized List<URI> resolveUris(List<ExperimentRecord> list) {
        boolean debugFlag = ImageLoader.debugFlag;
        List<Snapshot> snapshots;
        snapshots = ExperimentRecord.toSnapshots(list);
        this.resultCollector.reset();
        try {
            Iterator<Snapshot> it = snapshots.iterator();
            do {
                if (!it.hasNext()) {
                    break;
                }
                Snapshot next = it.next();
                if (next instanceof BindingSnapshot) {
                    BindingSnapshot binding = (BindingSnapshot) next;
                    String key = binding.getKey();
                    if (this.converters.containsKey(key)) {
                        BindingConverter converter = this.converters.get(key);
                        try {
                            // The key's converter is tried first; on JSONException the converter
                            // for the binding's declared type is tried, and if there is none, the
                            // error is logged and the snapshot skipped.
                            applyConverted(converter, binding.getValue());
                        } catch (JSONException e) {
                            ValueConverter fallback = converter.converterFor(binding.getType());
                            if (fallback != null) {
                                // A failing fallback aborts the whole resolution
                                applyConverted(fallback, binding.getValue());
                                if (!debugFlag) {
                                    continue;
                                }
                            }
                            ApptimizeLogger.warningTaggedWithThrowable(TAG, strings[3], e);
                        }
                    }
                }
            } while (!debugFlag);
        } catch (JSONException | ViewAccessException e) {
            // URIs collected before the failure are still returned below.
            ApptimizeLogger.warningTaggedWithThrowable(TAG, strings[4], e);
        }
        ApptimizeLogger.debugRemote(TAG, strings[5] + this.resultCollector.getUris());
        return this.resultCollector.getUris();
    }

    private synchronized void requestUris(List<URI> list, Callback callback) {
        boolean debugFlag = ImageLoader.debugFlag;
        // Starting a request discards the earlier pending set and callbacks, so a batch that was
        // interrupted is no longer tracked here.
        this.requestSeq++;
        this.pendingUris.clear();
        this.callbacks.clear();

        for (URI uri : list) {
            // URIs that already have a drawable are not requested again.
            if (this.drawables.containsKey(uri) && !debugFlag) {
                continue;
            }
            ApptimizeLogger.debugTagged(TAG, strings[18] + uri);
            this.pendingUris.add(uri);
            // String.valueOf turns a missing scheme into the text "null", which is then compared
            // like any other scheme.
            String scheme = String.valueOf(uri.getScheme());
            // Routing by scheme: one scheme goes to the listener, or stays pending when no
            // listener is set; two go to the BitmapFetcher; one is dropped from pending silently;
            // any other scheme is dropped with a warning.
            dispatch: {
                if (scheme.equals(strings[20])) {
                    if (this.listener == null) {
                        break dispatch;
                    }
                    this.uriRequestIds.put(uri, Integer.valueOf(this.requestSeq));
                    this.listener.requestImage(uri);
                    if (!debugFlag) {
                        break dispatch;
                    }
                }
                if (scheme.equals(strings[19]) || scheme.equals(strings[22])) {
                    this.bitmapFetcher.fetch(uri, this.requestSeq);
                    if (!debugFlag) {
                        break dispatch;
                    }
                }
                if (scheme.equals(strings[23])) {
                    this.pendingUris.remove(uri);
                    if (!debugFlag) {
                        break dispatch;
                    }
                }
                this.pendingUris.remove(uri);
                ApptimizeLogger.warningTagged(TAG, strings[21] + uri);
            }
            if (debugFlag) {
                break;
            }
        }

        // The callback is registered before the check, so a list whose URIs were all already
        // loaded or dropped completes within this same call.
        this.callbacks.put(Integer.valueOf(this.requestSeq), new ArrayList());
        this.callbacks.get(Integer.valueOf(this.requestSeq)).add(callback);
        notifyIfDone(this.requestSeq);
    }

    private synchronized void notifyIfDone(int requestId) {
        // Stale ids do nothing: if request 3 began after request 2, a late bitmap for request 2 is
        // stored but flushes nothing.
        if (requestId == this.requestSeq && this.pendingUris.isEmpty()) {
            this.taskRunner.post(new BatchFlushTask(this, requestId));
            this.cache.prune();
        }
    }

    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        // The cache entry is released and both maps are updated before the URI leaves the pending
        // set, so notifyIfDone sees the stored drawable.
        Drawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), bitmap);
        this.cache.release(uri);
        this.drawables.put(uri, bitmapDrawable);
        this.drawableUris.put(bitmapDrawable, uri);
        this.pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        ApptimizeLogger.infoTagged(TAG, strings[24] + uri);
        // The bitmap is stored before the completion check, since notifyIfDone needs the pending
        // set updated.
        storeBitmap(uri, bitmap);
        notifyIfDone(requestId);
    }

    /**
     * Input without the expected prefix raises an IOException; otherwise the text after a
     * fixed-length prefix is Base64-decoded.
     */
    private byte[] decodeDataUri(String str) throws IOException {
        if (!str.startsWith(strings[26])) {
            throw new IOException(strings[25] + str);
        }
        return Base64Decoder.decode(str.substring(strings[27].length()));
    }

    /**
     * The decoded bytes are cached even for URIs never requested, but only URIs sent to the
     * listener reach onBitmapLoaded; the others are only logged. Parse, decode and URI errors are
     * logged, not thrown.
     */
    public void handleResponse(JSONObject json) {
        try {
            byte[] bytes = decodeDataUri(json.getString(strings[6]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            URI uri = new URI(json.getString(strings[10]));
            this.cache.storeBytes(uri, bytes);
            if (this.uriRequestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, this.uriRequestIds.get(uri).intValue());
                if (!debugFlag) {
                    return;
                }
            }
            ApptimizeLogger.infoTagged(TAG, strings[7] + uri);
        } catch (JSONException e) {
            ApptimizeLogger.infoTaggedWithThrowable(TAG, strings[11], e);
        } catch (IOException e) {
            ApptimizeLogger.infoTaggedWithThrowable(TAG, strings[9], e);
        } catch (URISyntaxException e) {
            ApptimizeLogger.infoTaggedWithThrowable(TAG, strings[8], e);
        }
    }

    public Resources getResources() {
        return this.context.getResources();
    }

    public DrawableCache createSink() {
        return new ImageResourceSink(this);
    }

    /**
     * True only if every resolved URI has a drawable; a list that resolves to no URIs gives true.
     */
    public synchronized boolean isCached(List<ExperimentRecord> list) {
        boolean debugFlag = ImageLoader.debugFlag;
        for (URI uri : resolveUris(list)) {
            if (!this.drawables.containsKey(uri)) {
                return false;
            }
            if (debugFlag) {
                break;
            }
        }
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public long getExpiryTime() {
        return 0L;
    }

    /**
     * A malformed string is logged and nothing is released.
     */
    private void evictUri(String str) {
        URI uri = null;
        try {
            uri = new URI(str);
        } catch (URISyntaxException e) {
            ApptimizeLogger.warningTaggedWithThrowable(TAG, strings[17], e);
        }
        if (uri != null) {
            this.cache.release(uri);
        }
    }

    /**
     * The object reaches fromNumber only when it is an instance of the converter's number type,
     * and the result is discarded, so the call matters only for what fromNumber does. Any other
     * type throws JSONException, which leads resolveUris to try the fallback converter.
     */
    private static <S, T> void applyConverted(ValueConverter<S, T> converter, Object obj) throws JSONException {
        ApptimizeLogger.debugRemote(TAG, strings[1] + converter + strings[2] + obj);
        if (converter.getNumberType().isInstance(obj)) {
            S value = converter.getNumberType().cast(obj);
            converter.fromNumber(value);
            if (!debugFlag) {
                return;
            }
        }
        throw new JSONException(strings[0] + obj);
    }

    // Builds the string table, then the tag and the known keys
    static {
        // Fills the 28-entry table one entry per pass of the labelled loop: the pass with caseId
        // -1 writes slot 0, and each later pass with caseId k writes slot k+1, so caseId 26 writes
        // slot 27. Only then are strings, TAG and KNOWN_KEYS published, so all three are set
        // before any instance uses them.
        String[] decoded = new String[28];
        String[] cursor = decoded;
        int slot = 0;
        String source = "";
        int nextCase = -1;
        l1: while (true) {
            int caseId = nextCase;
            char[] chars = source.toCharArray();
            int len = chars.length;
            int pos = 0;
            int end = len;
            char[] chars1 = chars;
            int needsWork;
            if (len == 1) {
                needsWork = 0;
            } else {
                needsWork = 1;
            }
            while (true) {
                if (needsWork == 0) {
                    char[] chars2 = chars1;
                    int idx = pos;
                    while (true) {
                        char ch = chars2[idx];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 30;
                                break;
                            case 1:
                                key = 84;
                                break;
                            case 2:
                                key = 19;
                                break;
                            case 3:
                                key = 61;
                                break;
                            default:
                                key = 48;
                                break;
                        }
                        // Each character is XORed in place with one of five keys chosen by its
                        // position modulo 5.
                        chars2[idx] = (char) (ch ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        idx = end;
                    }
                    needsWork = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String piece = new String(chars1).intern();
                    cursor[slot] = piece;
                    if (caseId == 26) {
                        strings = decoded;
                        TAG = ImageLoader.class.getSimpleName();
                        KNOWN_KEYS = Collections.unmodifiableSet(new KnownKeySet());
                        break l1;
                    }
                    cursor = decoded;
                    slot = caseId + 2;
                    source = "";
                    nextCase = caseId + 1;
                    continue l1;
                }
                needsWork = 0;
            }
        }
    }

    private void fetchUri(String str) {
        // The message bus is made ready before the single URI is requested as a new batch, which
        // replaces any batch still pending in requestUris.
        this.config.getMessageBus().ensureReady();
        URI uri = null;
        try {
            uri = new URI(str);
        } catch (URISyntaxException e) {
            ApptimizeLogger.warningTaggedWithThrowable(TAG, strings[16], e);
        }
        if (uri != null) {
            requestUris(new LinkedList(Collections.singletonList(uri)), new ImageFetchCallback());
        }
    }
    /**
     * Checks against the unmodifiable set built at class load.
     */
    public static boolean isKnownKey(String str) {
        return KNOWN_KEYS.contains(str);
    }

    static final String TAG;
    private static final String[] strings;


    private static final Set<String> KNOWN_KEYS;


}
