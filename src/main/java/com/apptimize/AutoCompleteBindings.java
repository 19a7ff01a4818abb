/*
 * Registers two bindings for AutoCompleteTextView in a PropertyRegistry: a text binding converted
 * through a CharSequenceConverter and a numeric binding converted through an IntegerConverter.
 * Each binding is tied to a method selector on the view. The property keys and selector names come
 * from the labels table. Class initialization completes before registerBindings can run, so the
 * static initializer has always filled that table first.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

public class AutoCompleteBindings {

    /**
     * Four strings built once by the static initializer; slots 0 and 1 are used as property keys
     * and slots 2 and 3 are handed to the method selectors.
     */
    private static final String[] labels;

    public static void registerBindings(final PropertyRegistry propertyRegistry) {
        // Pairs key labels[1] with a text value and a selector for a method on
        // AutoCompleteTextView that takes a CharSequence, found through labels[3].
        propertyRegistry.add(PropertyKey.of(AutoCompleteBindings.labels[1], ValueHolder.TEXT, new CharSequenceConverter(), MethodSelector.create(AutoCompleteTextView.class, CharSequence.class, AutoCompleteBindings.labels[3])));
        // Integer.TYPE is int.class, so this selector matches a method taking a primitive int
        // rather than an Integer.
        propertyRegistry.add(PropertyKey.of(AutoCompleteBindings.labels[0], ValueHolder.NUMBER, new IntegerConverter(), new MethodSelector(AutoCompleteTextView.class, Integer.TYPE, AutoCompleteBindings.labels[2])));
    }

    static {
        // The variable next fixes the fill order: the first pass (next -1) takes the default
        // branch and writes slot 0, then steps 0, 1 and 2 write slots 1, 2 and 3.
        String[] table = new String[4];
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
                        // Each character is XORed with one of five keys picked by its position
                        // modulo 5, so the key sequence repeats every five characters.
                        switch (pos % 5) {
                            case 0:
                                key = 11;
                                break;
                            case 1:
                                key = 19;
                                break;
                            case 2:
                                key = 64;
                                break;
                            case 3:
                                key = 80;
                                break;
                            default:
                                key = 111;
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
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            // The array is published to labels only after its last slot is
                            // written, and then the outer loop ends.
                            labels = table;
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
