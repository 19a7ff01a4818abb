package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

// Turns a response body into a T for Downloader; filePath, when set, keeps a copy of the body.
abstract class ResponseParser<T> {
    String filePath;
    String url;
    String type;

    ResponseParser(Downloader downloader) {
    }

    /**
     * Reads the body from the stream. I/O errors propagate to the caller.
     */
    public abstract T parse(InputStream inputStream) throws IOException;
}
