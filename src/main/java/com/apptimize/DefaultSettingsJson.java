/*
 * A JSONObject preloaded at construction with four integer entries whose keys come from a table
 * built by the static initializer. Table entries 2, 3, 4 and 0 are the keys, set to 0, 16, 48 and
 * 80 in that order. Entry 1 is the warning text logged if put throws JSONException. In that case
 * the object keeps only the entries added before the failure.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object pre-filled with default integer values.
 */
final class DefaultSettingsJson extends JSONObject {

    /**
     * Holds the five texts, filled once by the static initializer before any instance is built.
     */
    private static final String[] defaultKeys;

    DefaultSettingsJson() {
        try
        {
            put(defaultKeys[2], 0);

            put(defaultKeys[3], 16);

            put(defaultKeys[4], 48);

            put(defaultKeys[0], 80);
        }

        catch (JSONException jsonException)
        {
            Logger.warningTaggedWithThrowable(SettingsTags.tag, defaultKeys[1], jsonException);
        }
    }

    /**
     * Each pass of the outer loop XORs every character of the source string with a key chosen by
     * position modulo 5, interns the result and stores it at anotherIndex. index counts the
     * passes: cases 0 to 3 move on to the next slot, and the default pass fills slot 4 and leaves
     * the loop.
     */
    static
    {
        int index = -1;

        String source = "";

        String[] values = new String[5];

        String[] target = values;

        int anotherIndex = 0;

        decode:
        while(true)
        {
            index++;

            char[] array = source.toCharArray();

            int size = array.length;

            // For a one-character source the end test is skipped on the first step, so that
            // character is transformed before the end is checked.
            boolean keepIterating = (size == 1);

            int i = 0;

            while(true)
            {
                if(!keepIterating)
                {
                    if(size <= i)
                    {
                        String decoded = new String(array).intern();

                        int decodedLength = size;

                        switch(index)
                        {
                            case 0:
                                target[anotherIndex] = decoded;

                                source = "";

                                anotherIndex = 1;

                                target = values;

                                break;

                            case 1:
                                target[anotherIndex] = decoded;

                                source = "";

                                anotherIndex = 2;

                                target = values;

                                break;

                            case 2:
                                target[anotherIndex] = decoded;

                                source = "";

                                anotherIndex = 3;

                                target = values;

                                break;

                            case 3:
                                target[anotherIndex] = decoded;

                                source = "";

                                anotherIndex = 4;

                                target = values;

                                break;

                            default:
                                target[anotherIndex] = decoded;

                                break decode;
                        }

                        break;
                    }

                    keepIterating = false;
                }

                char ch = array[i];

                // For example, position 8 gives 8 % 5 = 3 and so mask 85. Positions 0, 5 and 10
                // all use mask 35.
                int modulus = i % 5;

                int mask;

                switch(modulus)
                {
                    case 0:
                        mask = 35;
                        break;

                    case 1:
                        mask = 73;
                        break;

                    case 2:
                        mask = 49;
                        break;

                    case 3:
                        mask = 85;
                        break;

                    default:
                        mask = 3;
                }

                array[i] = (char) (ch ^ mask);

                i++;

                size = size;

                keepIterating = (size == 0);
            }
        }

        defaultKeys = values;
    }
}
