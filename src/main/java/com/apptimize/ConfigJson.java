/*
 * Builds a JSON object describing an experiment record: the record's config JSON, its name and its
 * value are written under three keys from the keys table. A JSONException is logged as a warning,
 * and the object keeps whatever entries were written before the failure; construction still
 * completes. When BaseTask.enabled is set, each construction also raises the shared InstanceStats
 * counter by one.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigJson extends JSONObject
{
    /**
     * Three key strings filled by the static initializer; indexes 2, 1 and 0 hold the keys for
     * config, name and value.
     */
    private static final String[] keys;
    final ExperimentRecord2 record;

    ConfigJson(final ExperimentRecord2 record) {
        super();
        int count = InstanceStats.instanceCount;
        this.record = record;
        try {
        // Order matters for partial results: if a put throws, the entries after it are not
        // written.
        this.put(ConfigJson.keys[2], this.record.config.toJson());
        this.put(ConfigJson.keys[1], this.record.name);
        this.put(ConfigJson.keys[0], this.record.value);
        } catch (JSONException e) {
            Logger.warningTaggedWithThrowable(ConfigJson.class.getSimpleName(), "Cannot write config", e);
        }
        if (BaseTask.enabled) {
            // The new count is computed from the value read on entry, not re-read here, so it is
            // that entry value plus one.
            count = InstanceStats.instanceCount = count + 1;
        }
    }

    static {
        // Slots are written in order 0, 1, 2: the first pass (next -1) takes the default branch,
        // steps 0 and 1 follow, and step 1 publishes the array to keys.
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int remaining = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with a key chosen by its position modulo 5,
                        // repeating every five characters.
                        switch (pos % 5) {
                            case 0:
                                key = 84;
                                break;
                            case 1:
                                key = 73;
                                break;
                            case 2:
                                key = 77;
                                break;
                            case 3:
                                key = 83;
                                break;
                            default:
                                key = 87;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    phase = 1;
                    continue;
                }
                if ((remaining = remaining) <= pos) {
                    // Interned so the stored key is the shared instance of any equal string.
                    String decoded = new String(buffer).intern();
                    int limit = remaining;
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            keys = table;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }
}
