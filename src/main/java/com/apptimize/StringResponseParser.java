/*
 * Turns a downloaded response body into a String. parse reads the whole stream through
 * CryptoUtil.readAll and decodes the bytes with a charset name taken from a two-entry string
 * table. The constructor records the downloader, file path and URL, and takes its type name from
 * the same table. The static block fills that table when the class loads, before any instance
 * exists.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

class StringResponseParser extends ResponseParser<String> {
    /**
     * Kept here as well as being passed to the superclass constructor.
     */
    final Downloader downloader;

    public StringResponseParser(Downloader downloader, String filePath, String url) {
        super(downloader);
        this.downloader = downloader;
        // filePath, url and type are fields inherited from ResponseParser and set after the super
        // call.
        this.filePath = filePath;
        this.url = url;
        this.type = strings[0];
    }

    @Override
    public String parse(InputStream inputStream) throws IOException {
        // new String with a charset name throws UnsupportedEncodingException, an IOException, if
        // the name is unknown, so it surfaces through this method's throws clause.
        return new String(CryptoUtil.readAll(inputStream), strings[1]);
    }
    private static final String[] strings;

    static {
        // Two passes fill the table: the first, with caseId -1, writes slot 0 and sets up slot 1
        // with nextCase 0; the second writes slot 1 and publishes the array as strings.
        String[] decoded = new String[2];
        String[] cursor = decoded;
        int slot = 0;
        String source = "";
        int nextCase = -1;
        l1: while (true) {
            int caseId = nextCase;
            char[] chars = source.toCharArray();
            int len = chars.length;
            int pos = 0;
            int end = len;
            char[] chars1 = chars;
            int needsWork;
            // Both branches set needsWork to 1, so the XOR loop runs only after the end check
            // below finds characters left and resets needsWork to 0.
            if (len <= 1) {
                needsWork = 1;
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
                                key = 85;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 28;
                                break;
                            case 3:
                                key = 98;
                                break;
                            default:
                                key = 99;
                                break;
                        }
                        // Each character is XORed in place with one of five keys chosen by its
                        // position modulo 5.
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
                    String piece = new String(chars1).intern();
                    int idx = end;
                    switch (caseId) {
                        case 0:
                            cursor[slot] = piece;
                            strings = decoded;
                            break l1;
                        default:
                            cursor[slot] = piece;
                            cursor = decoded;
                            slot = 1;
                            source = "";
                            nextCase = 0;
                            continue l1;
                    }
                }
                needsWork = 0;
            }
        }
    }
}
