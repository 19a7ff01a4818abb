/*
 * Defines the LONG_AND_ENTRY record, carrying one long id and an optional TimestampTriple taken
 * from the LongAndEntrySpec builder. populateJson always writes the id and adds the entry's JSON
 * under ENTRY_KEY only when an entry is present with both bucket and cycle set.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class LongAndEntryAttribute extends EventRecord2 {

    private static final String ENTRY_KEY;

    private final TimestampTriple entry;

    private final long id;

    static {
        // The stored string is XOR-encoded with a repeating five-value key.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Computed once at class load, so ENTRY_KEY is ready before any populateJson call can use
        // it.
        ENTRY_KEY = new String(chars).intern();
    }

    public static LongAndEntrySpec<?> create() {
        return new LongAndEntrySpecImpl(AttributeKinds.LONG_AND_ENTRY);
    }

    protected LongAndEntryAttribute(LongAndEntrySpec<?> builder) {
        super(builder);
        this.id = builder.id;
        // The builder's entry reference is stored as is and may be null, which populateJson checks
        // before touching it.
        this.entry = builder.entry;
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        json.put("", this.id);
        // A null entry, or one with -1 in bucket or cycle, leaves ENTRY_KEY out entirely; for
        // example, bucket 2 with cycle 0 is written, but bucket 2 with cycle -1 is not.
        if (this.entry != null && this.entry.getBucket() != -1 && this.entry.getCycle() != -1) {
            json.put(ENTRY_KEY, this.entry.toJson());
        }
    }
}
