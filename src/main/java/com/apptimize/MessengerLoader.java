package com.apptimize;

import android.os.Messenger;

class MessengerLoader extends ValueLoader<Messenger> {
    private static final String decodedString1 = getDecodedString1();
    final ApptimizeService service;

    MessengerLoader(ApptimizeService service) {
        this.service = service;
    }

    @Override // com.apptimize.ValueSupplier
    public Messenger load() {
        Messenger ms = Apptimize.instance().getMessenger();
        if (ms == null) {
            Logger.error(ApptimizeService.TAG, decodedString1);
        }
        return ms;
    }

    // Each character is XORed with a repeating five-value key
    private static String getDecodedString1() {
        char[] charArray = "".toCharArray();
        int length = charArray.length;
        int index = 0;
        while (index < length) {
            int key;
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
        return new String(charArray).intern();
    }
}
