/*
 * Connects MetricStore.lastVersion to the stored value under the key "metric_version", both for
 * reading it back and for writing it out.
 */
package com.apptimize;

// Persists and restores the MetricStore's last applied version.
final class LongValueHandler implements ValueCallback<Long> {
    private final MetricStore store;

    LongValueHandler(MetricStore store) {
        this.store = store;
    }

    @Override
    public String getKey() {
        return "metric_version";
    }

    @Override
    public void onValue(Long value) {
        // A missing value becomes -1 instead of failing to unbox null.
        store.lastVersion = value == null ? -1 : value;
    }

    @Override
    public boolean isCleared() {
        // This never reports the value as cleared.
        return false;
    }

    @Override
    public Long getValue() {
        return store.lastVersion;
    }
}
