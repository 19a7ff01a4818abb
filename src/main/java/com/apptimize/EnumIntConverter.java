/*
 * Maps enum constants to and from their ordinal positions for a ValueConverter that works with
 * Numbers. The constructor fills a lookup table from ordinal to constant, and toNumber writes a
 * constant's ordinal, using Integer.MAX_VALUE for null. fromNumber reverses this: it treats
 * Integer.MAX_VALUE as null and raises a JSONException, built from a class-level format string,
 * when no constant has the given ordinal.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * A converter that converts between an enum of type T and the Integer index of the value using
 * `ordinal()`.
 * @param <T> The type of Enum to convert
 */
public class EnumIntConverter<T extends Enum<?>> implements ValueConverter<Number, T> {

    /**
     * Format for the fromNumber error; it is passed the enum class and the unmatched index, and
     * the static block below sets it once.
     */
    private static final String messageFormat;
    private Class<T> enumType;
    private HashMap<Integer, T> valuesByOrdinal = new HashMap<Integer, T>();

    static {
        // Each character processed here is XORed in place with one of five keys chosen by its
        // position modulo 5, and the resulting array is interned as messageFormat.
        char[] chars = "".toCharArray();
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
                            key = 32;
                            break;
                        case 1:
                            key = 37;
                            break;
                        case 2:
                            key = 10;
                            break;
                        case 3:
                            key = 99;
                            break;
                        default:
                            key = 74;
                            break;
                    }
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
                messageFormat = new String(chars1).intern();
                break;
            }
            needsWork = 0;
        }
    }

    /**
     * Indexes constants by ordinal so that fromNumber is a map lookup; when RuntimeFlags.mode is
     * non-zero, the loop stops after the first constant.
     */
    public EnumIntConverter(Class<T> enumType) {
        int mode = RuntimeFlags.mode;
        this.enumType = enumType;
        for (T value : enumType.getEnumConstants()) {
            this.valuesByOrdinal.put(value.ordinal(), value);
            if (mode != 0) {
                break;
            }
        }
    }

    @Override
    public Number toNumber(T t) {
        // Null becomes the sentinel Integer.MAX_VALUE so that fromNumber can return it as null:
        // null → 2147483647 → null.
        return (t == null) ? Integer.MAX_VALUE : t.ordinal();
    }

    @Override
    public T fromNumber(Number i) throws JSONException {
        // Integer.equals only matches a boxed Integer, so a Long or Double holding 2147483647 is
        // not taken as null and goes on to the ordinal lookup.
        if (i.equals(Integer.MAX_VALUE)) {
            return null;
        }

        // intValue truncates, so a Double 1.7 is looked up as ordinal 1.
        if (this.valuesByOrdinal.containsKey(i.intValue())) {
            return this.valuesByOrdinal.get(i.intValue());
        } else {
            throw new JSONException(String.format(messageFormat, enumType, i.intValue()));
        }
    }

    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Class<T> getEnumType() {
        return enumType;
    }

}
