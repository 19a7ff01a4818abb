/*
 * Unit tests for value comparison with a numeric tolerance, enum-to-number conversion, the
 * settings string codecs, and dropping stored entries that have another label.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private enum Gravity { TOP, CENTER, BOTTOM }

    /**
     * Takes alternating keys and values, so it expects an even number of arguments.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void valuesEqualToleratesNumbersThroughMapsAndLists() {
        // 1 and 1.00001 count as equal but 1 and 1.001 don't, so the tolerance lies between those
        // two gaps.
        assertTrue(NumberComparator.valuesEqual(1, 1.00001));
        assertFalse(NumberComparator.valuesEqual(1, 1.001));
        // Comparison recurses through maps and lists and mixes Integer, Long and Double. Key order
        // doesn't matter, but an extra key, an extra element or a different value does.
        assertTrue(NumberComparator.valuesEqual(map("a", Arrays.asList(1, "x"), "b", 2L), map("b", 2.0, "a", Arrays.asList(1.0, "x"))));
        assertFalse(NumberComparator.valuesEqual(map("a", 1, "b", 2), map("b", 2, "a", 1, "c", 3)));
        assertFalse(NumberComparator.valuesEqual(map("a", 1, "b", 2), map("a", 1, "b", 3)));
        assertFalse(NumberComparator.valuesEqual(Arrays.asList(1, 2), Arrays.asList(1, 3)));
        assertFalse(NumberComparator.valuesEqual(Arrays.asList(1), Arrays.asList(1, 2)));
        // A value compared with null is unequal; equal strings are equal.
        assertFalse(NumberComparator.valuesEqual("x", null));
        assertTrue(NumberComparator.valuesEqual("x", "x"));
    }

    @Test
    public void attributeMapsEqualNeedSameKeysAndNulls() {
        // A null value matches only null, and numbers use the same tolerance as valuesEqual.
        assertTrue(NumberComparator.areEqual(map("a", 1, "b", null, "c", "x"), map("a", 1.00001, "b", null, "c", "x")));
        assertFalse(NumberComparator.areEqual(map("a", 1, "b", 2), map("a", 1, "b", 2.1)));
        assertFalse(NumberComparator.areEqual(map("a", 1), map("a", 1, "b", 2)));
        assertFalse(NumberComparator.areEqual(map("a", null, "b", 2), map("a", 1, "b", 2)));
        assertFalse(NumberComparator.areEqual(map("a", "x", "b", 2), map("a", "y", "b", 2)));
    }

    @Test
    public void enumConverterMapsEveryOrdinalAndMaxValueToNull() throws Exception {
        // Each constant must round-trip through its number and null must round-trip to null. 3,
        // one past the last ordinal, must throw a JSONException.
        EnumIntConverter<Gravity> converter = new EnumIntConverter<>(Gravity.class);
        for (Gravity g : Gravity.values()) {
            assertEquals(g, converter.fromNumber(converter.toNumber(g)));
        }
        assertNull(converter.fromNumber(converter.toNumber(null)));
        try {
            converter.fromNumber(3);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void settingCodecsParseAndFailWithJsonException() throws Exception {
        // Each codec parses its string form, and both JSON codecs must reject the truncated input
        // with a JSONException.
        assertEquals(Long.valueOf(42), SettingsStore.longCodec.parse("42"));
        assertEquals(1, SettingsStore.jsonObjectCodec.parse("{\"a\":1}").getInt("a"));
        assertEquals(2, SettingsStore.jsonArrayCodec.parse("[1,2]").length());
        for (StringParser<?> p : Arrays.asList(SettingsStore.jsonObjectCodec, SettingsStore.jsonArrayCodec)) {
            try {
                p.parse("[{");
                fail();
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void storedEntriesOfAnotherLabelAreDropped() throws Exception {
        JSONArray list = new JSONArray();
        // Two entries differ only in label: one has the current label and the other has the
        // current label with a suffix.
        for (String label : Arrays.asList(ApptimizeUtils.getLabel(), ApptimizeUtils.getLabel() + "old")) {
            list.put(new JSONObject().put(SerializedEntry.STRINGS[3], "app").put(SerializedEntry.STRINGS[2], "s")
                    .put(SerializedEntry.STRINGS[1], new JSONObject().put("label", label)));
        }
        // Only the entry with the current label survives parsing.
        List<SerializedEntry> kept = SerializedEntry.parseList(list);
        assertEquals(1, kept.size());
        assertEquals(ApptimizeUtils.getLabel(), kept.get(0).payload.label);
    }
}
