/*
 * A Variant that also carries an optional numeric value. fromJson reads the number from a JSON
 * object, leaving it null when the JSON has no usable value. It then builds the variant from the
 * string value and the default flag. writeJson writes the base fields, then the number or an
 * explicit JSON null. Key names and the type name come from a string table decoded once when the
 * class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericProperty extends Variant
{
    private final Double numericValue;

    public NumericProperty(String value, Double numericValue, boolean defaultVariant, Attributes userAttributes,
                           Properties2 userProperties)
    {
        super(value, defaultVariant, userAttributes, userProperties);
        this.numericValue = numericValue;
    }

    static NumericProperty fromJson(JSONObject json, Attributes userAttributes,
                                    Properties2 userProperties) throws JSONException
    {
        Double numericValue = null;
        // isNull is true for a missing key or an explicit JSON null. Either case leaves
        // numericValue null, so getDouble is never reached for them.
        if (!json.isNull(STRINGS[1]))
        {
            numericValue = json.getDouble(STRINGS[2]);
        }

        // optBoolean gives false when the default flag is missing. getString throws JSONException
        // when the string value is absent.
        return new NumericProperty(json.getString(STRINGS[3]), numericValue, json.optBoolean(STRINGS[4]),
                userAttributes, userProperties);
    }

    @Override
    public Double getNumericValue()
    {
        return numericValue;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException
    {
        super.writeJson(target);
        // With a number and strictNulls false, the method returns after writing the number. With
        // strictNulls true it falls through and also writes JSONObject.NULL under the second key.
        // A null number always gets only the NULL entry.
        if (numericValue != null)
        {
            target.put(STRINGS[5], numericValue);
            if (!VariantRef.strictNulls)
            {
                return;
            }
        }
        // JSONObject.NULL is used because putting a Java null removes the key instead of recording
        // a null.
        target.put(STRINGS[6], JSONObject.NULL);
    }

    private final static String[] STRINGS;

    // Decodes the class's string table
    static {
        // Seven slots, one string per pass. The pass where state is 5 writes slot 6 and publishes
        // STRINGS.
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        outer:
        while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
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
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 88;
                                break;
                            case 1:
                                key = 119;
                                break;
                            case 2:
                                key = 7;
                                break;
                            case 3:
                                key = 75;
                                break;
                            default:
                                key = 38;
                                break;
                        }
                        // Each character is XORed with the key for its index modulo 5. For
                        // example, index 6 gives 6 % 5 = 1 and uses the second key.
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    target[index] = value;
                    if (currentState == 5) {
                        STRINGS = decoded;
                        break outer;
                    }
                    target = decoded;
                    index = currentState + 2;
                    encoded = "";
                    state = currentState + 1;
                    continue outer;
                }
                phase = 0;
            }
        }
    }

    @Override public String getTypeName()
    {
        // Slot 0 holds the first string decoded by the static initializer.
        return STRINGS[0];
    }
}
