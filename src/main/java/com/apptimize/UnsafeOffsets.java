// Stand-in: ART object-layout offsets handed to the native hook engine, which is not rebuilt here.
package com.apptimize;

final class UnsafeOffsets {
    int fieldOffset;
    int methodOffset;
    int classOffset;
    int arrayOffset;
    int accessFlagsOffset;
}
