/*
 * Builds an EXPERIMENT_LIST record from an ExperimentListSpecBase and writes it to JSON as an
 * array of ids plus, when any qualify, an array of entries. The constructor takes its own copies
 * of the builder's id set and entry list, so later changes to those builder collections do not
 * reach the record. populateJson writes every id but only those entries whose bucket and cycle are
 * both set to something other than -1.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExperimentListAttribute extends EventRecord2 {

    private static final String ENTRIES_KEY;

    private final List<TimestampTriple> entries;
    private final Set<Long> ids;

    static {
        // The stored string is XOR-encoded with a repeating five-value key.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Computed once at class load, so the key is ready before any populateJson call uses it
        // for the entries array.
        ENTRIES_KEY = new String(chars).intern();
    }

    public static ExperimentListSpecBase<?> create() {
        return new ExperimentListSpec(AttributeKinds.EXPERIMENT_LIST);
    }

    protected ExperimentListAttribute(ExperimentListSpecBase<?> builder) {
        super(builder);
        // The HashSet copy drops duplicate ids and keeps no insertion order, so the JSON id array
        // may list ids in a different order than they were added; the unmodifiable wrapper stops
        // the record's own code from changing the set.
        this.ids = Collections.unmodifiableSet(new HashSet<>(builder.ids));
        this.entries = new ArrayList<>(builder.entries);
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        int stopFlag = EventRecord2.stopFlag;
        json.put("", new JSONArray(this.ids));
        JSONArray entryArray = new JSONArray();
        for (TimestampTriple entry : this.entries) {
            // An entry with -1 in either bucket or cycle is skipped; for example, bucket 3 with
            // cycle 0 is written, but bucket 3 with cycle -1 is not.
            if (entry.getBucket() != -1 && entry.getCycle() != -1) {
                entryArray.put(entry.toJson());
            }
            if (stopFlag != 0) {
                break;
            }
        }
        // If no entry qualifies, including when the list is empty, the entries key is left out
        // rather than written as an empty array.
        if (entryArray.length() > 0) {
            json.put(ENTRIES_KEY, entryArray);
        }
    }
}
