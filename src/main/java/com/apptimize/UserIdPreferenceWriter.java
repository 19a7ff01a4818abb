/*
 * Stages the given user id under a fixed preference key on a SharedPreferences editor, ignoring
 * the current preferences; the change takes effect only once the editor is committed or applied.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class UserIdPreferenceWriter implements PreferenceEditor {
    private static final String PREFERENCE_KEY = decode("");

    final String userId;

    UserIdPreferenceWriter(String userId) {
        this.userId = userId;
    }

    @Override
    public void write(SharedPreferences current, SharedPreferences.Editor editor) {
        // Per SharedPreferences.Editor, a null userId here is equivalent to removing the key.
        editor.putString(PREFERENCE_KEY, userId);
    }

    // Strings are stored XOR-masked and unmasked on class load
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with period five, e.g. index 6 gives 6 % 5 = 1 and mask 68.
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
