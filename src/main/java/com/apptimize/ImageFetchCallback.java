/*
 * Logs a debug line under the loader's tag on success and a warning on failure, and does nothing
 * else.
 */
package com.apptimize;

class ImageFetchCallback extends Callback {
    @Override
    public void onSuccess() {
        Logger.debug(ImageLoader.TAG, "fetched");
    }

    @Override
    public void onFailure() {
        Logger.warning(ImageLoader.TAG, "fetch failed");
    }
}
