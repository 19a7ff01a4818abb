package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

// Fetches by hash the resource files a config needs, from the address given in the settings, and keeps them.
class SyncManager {
    static final String TAG = SyncManager.class.getSimpleName();

    final Map<String, byte[]> downloadedResources = new ConcurrentHashMap<String, byte[]>();
    final AtomicReference<ContextLookup> contextStore;
    final ExecutorService executor;
    final String baseUrl;

    SyncManager(String baseUrl, ExecutorService executor, ContextLookup contexts) {
        this.baseUrl = baseUrl;
        this.executor = executor;
        this.contextStore = new AtomicReference<ContextLookup>(contexts);
    }

    Preprocessor getHandler() {
        return new ResourceSyncHandler(this);
    }

    static Set<String> resourcesFor(ExperimentConfig config, EvalContext context) throws RuleException {
        List<String> styles = new ArrayList<String>();
        new StyleNameCollector(config, styles).walk(config, context);
        return new HashSet<String>(styles);
    }

    // keeps only the resources the current config needs
    void markNeeded(Set<String> hashes) {
        downloadedResources.keySet().retainAll(hashes);
    }

    void fetch(String hash) throws IOException {
        downloadedResources.put(hash, BitmapFetcher.download(URI.create(baseUrl + hash)));
    }
}
