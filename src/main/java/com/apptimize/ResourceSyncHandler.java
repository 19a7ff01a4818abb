/*
 * Preprocessor that, for experiment snapshots, works out the resource hashes the snapshot needs
 * and marks them as needed on the SyncManager. It then submits fetch tasks to the SyncManager's
 * executor for hashes not yet downloaded. loadAndStore reports rule errors to the callback as
 * failure, while loadRequest logs them and reports success. The two entry points differ only in
 * that SyncMode.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class ResourceSyncHandler implements Preprocessor {
  final SyncManager syncManager;

  // Stored XOR-encoded, decoded once on class load.
  private static final String[] STRINGS;

  static {
    final String[] encoded = { "", "" };
    final char[] key = { 62, 91, 102, 67, 113 };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      final char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      STRINGS[i] = new String(chars).intern();
    }
  }

  ResourceSyncHandler(final SyncManager syncManager) {
    this.syncManager = syncManager;
  }

  @Override
  public void loadAndStore(final Metadata snapshot, final Callback callback) {
    syncWithMode(snapshot, callback, SyncMode.REPORT_ERRORS);
  }

  @Override
  public void loadRequest(final Metadata snapshot, final Callback callback) {
    syncWithMode(snapshot, callback, SyncMode.IGNORE_ERRORS);
  }

  private void syncWithMode(final Metadata snapshot, final Callback callback, final SyncMode syncMode) {
    final int mode = RuntimeFlags.level;
    if (!(snapshot instanceof ExperimentConfig)) {
      callback.onSuccess(); // non-experiment snapshots never sync resources
      return;
    }

    final ExperimentConfig experimentSnapshot = (ExperimentConfig)snapshot;
    final EvalContext userStore = this.findStore(snapshot);
    final Set<String> resources;

    try {
      resources = SyncManager.resourcesFor(experimentSnapshot, userStore);
    } catch (RuleException e) {
      // With IGNORE_ERRORS a rule failure still ends in callback.onSuccess, so the caller is not
      // blocked by this preprocessor.
      if (syncMode == SyncMode.IGNORE_ERRORS) {
        Logger.warningTaggedWithThrowable(SyncManager.TAG, STRINGS[1], e);
        callback.onSuccess();
      } else {
        Logger.warningTaggedWithThrowable(SyncManager.TAG, STRINGS[0], e);
        callback.onFailure();
      }
      return;
    }

    // Every required resource goes to markNeeded, including ones already downloaded, before the
    // missing ones are computed.
    this.syncManager.markNeeded(resources);

    // This copy keeps resources intact. For example, needing {a, b, c} with a already downloaded
    // leaves {b, c} to fetch.
    final Set<String> hashes = new HashSet(resources);
    hashes.removeAll(this.syncManager.downloadedResources.keySet());
    if (hashes.isEmpty()) {
      callback.onSuccess(); // already have everything if we have nothing to fetch
      if (mode == 0) {
        return;
      }
    }

    // The counter starts at the number of missing hashes and is shared by every CompletionCallback
    // created below. An AtomicInteger lets callbacks running on executor threads share it.
    final AtomicInteger remaining = new AtomicInteger(hashes.size());
    final Iterator<String> iterator = hashes.iterator();
    while (iterator.hasNext()) {
      final String hash = iterator.next();
      this.submitFetch(hash, new CompletionCallback(remaining, callback, syncMode));
      if (mode != 0) {
        break;
      }
    }
  }

  /**
   * Picks the evaluation context from the SyncManager's current context store, using the
   * snapshot's protocol version.
   */
  private EvalContext findStore(final Metadata snapshot) {
    return this.syncManager.contextStore.get().lookup(snapshot.getProtocolVersion());
  }

  /**
   * Each hash becomes a UrlRequestTask on the SyncManager's executor, carrying this handler and
   * its completion callback.
   */
  private void submitFetch(final String hash, final FetchCallback fetchCallback) {
    this.syncManager.executor.submit(new UrlRequestTask(this, hash, fetchCallback));
  }
}
