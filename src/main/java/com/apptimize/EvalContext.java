/*
 * Bundles the lookup, attribute maps, per-name booleans, attribute sets, runtime info and protocol
 * version that conditions evaluate against. The values, timestamp and experiment id vary per
 * evaluation step. withValues, withTimestamp and withExperimentId each build a fresh instance
 * through copy, which carries every other reference over unchanged.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

// Everything the conditions need to evaluate for this user; the withers return changed copies.
final class EvalContext {
    private final Lookup lookup;
    private final Map<String, Object> attributes;
    private final Map<String, Object> baseAttributes;
    private final Map<String, Boolean> values;
    private final Map<String, Set<String>> attributeSets;
    private final RuntimeInfo config;
    private final int protocolVersion;
    /**
     * Not final only so copy can set it after construction; a context made directly by the
     * constructor starts with 0 here and in experimentId.
     */
    private long timestamp;
    private int experimentId;

    EvalContext(Lookup lookup, Map<String, Object> attributes, Map<String, Object> baseAttributes, Map<String, Boolean> values, Map<String, Set<String>> attributeSets, RuntimeInfo config, int protocolVersion) {
        this.lookup = lookup;
        this.attributes = attributes;
        this.baseAttributes = baseAttributes;
        this.values = values;
        this.attributeSets = attributeSets;
        this.config = config;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Hands the same map and object references to the new instance rather than copying their
     * contents, so a change made through one context's maps shows in every context derived from
     * it.
     */
    private EvalContext copy(Map<String, Boolean> values, long timestamp, int experimentId) {
        EvalContext c = new EvalContext(lookup, attributes, baseAttributes, values, attributeSets, config, protocolVersion);
        c.timestamp = timestamp;
        c.experimentId = experimentId;
        return c;
    }

    EvalContext withValues(Map<String, Boolean> values) {
        return copy(values, timestamp, experimentId);
    }

    EvalContext withTimestamp(long timestamp) {
        return copy(values, timestamp, experimentId);
    }

    EvalContext withExperimentId(int experimentId) {
        return copy(values, timestamp, experimentId);
    }

    /**
     * Stores the sequence number in the experiment id slot, which getParameterValue then returns.
     */
    EvalContext forSequence(int sequenceNumber) {
        return withExperimentId(sequenceNumber);
    }

    Lookup getLookup() {
        return lookup;
    }

    RuntimeInfo getConfig() {
        return config;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    Map<String, Object> getBaseAttributes() {
        return baseAttributes;
    }

    Map<String, Set<String>> getAttributeSets() {
        return attributeSets;
    }

    // the attributes fill the placeholders of URL templates
    Map<String, Object> getSubstitutions() {
        return attributes;
    }

    // the metadata sequence the URLs are built for
    int getParameterValue() {
        return experimentId;
    }

    long getTimestamp() {
        return timestamp;
    }
}
