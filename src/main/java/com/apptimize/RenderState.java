/*
 * Mutable holder for one screenshot render's visibility, scale, bounds and output bytes, tied to
 * its ScreenshotUploader and starting hidden at scale 1.0.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class RenderState {
    final ScreenshotUploader owner;
    public boolean visible;
    public ByteArrayOutputStream buffer;
    public double scale;
    public Rect bounds;
    public static boolean debugMode;
    
    public RenderState(final ScreenshotUploader owner) {
        this.owner = owner;
        this.visible = false;
        this.scale = 1.0;
    }
}
