/*
 * Supplies the Messenger held by the Apptimize singleton and logs an error under the service tag
 * when none is available. Unlike the task-based loaders, it reads the value directly on the
 * calling thread.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerLoader extends ValueLoader<Messenger> {
    /**
     * Decoded once at class load and reused for every failed lookup.
     */
    private static final String noMessengerError = decodeNoMessengerError();
    final ApptimizeService service;

    MessengerLoader(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger load() {
        Messenger messenger = Apptimize.instance().getMessenger();
        // Null is still returned after logging, so callers must handle a missing Messenger.
        if (messenger == null) {
            Logger.error(ApptimizeService.TAG, noMessengerError);
        }
        return messenger;
    }

    // Each character is XORed with a repeating five-value key
    private static String decodeNoMessengerError() {
        char[] charArray = "".toCharArray();
        int length = charArray.length;
        int index = 0;
        while (index < length) {
            int key;
            // The five-position key wraps around, so index 5 returns to position 0 and is XORed
            // with 118.
            switch (index % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 82;
                    break;
            }
            charArray[index] = (char) (charArray[index] ^ key);
            index++;
        }
        // Interned so that repeated decodes of the same text share one instance.
        return new String(charArray).intern();
    }
}
