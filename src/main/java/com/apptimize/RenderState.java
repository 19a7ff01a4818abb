package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class RenderState {
    final Owner owner;
    public boolean visible;
    public ByteArrayOutputStream buffer;
    public double scale;
    public Rect bounds;
    public static boolean debugMode;
    
    public RenderState(final Owner owner) {
        this.owner = owner;
        this.visible = false;
        this.scale = 1.0;
    }
}
