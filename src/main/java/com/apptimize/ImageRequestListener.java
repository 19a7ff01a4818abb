package com.apptimize;

import java.net.URI;

// Asks the connected preview server for an image; the reply comes to ImageLoader.handleResponse.
interface ImageRequestListener {
    /**
     * Returns nothing; the image comes back later through the reply.
     */
    void requestImage(URI uri);
}
