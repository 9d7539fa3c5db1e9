/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all), whose native libraries are built for
 * Android and cannot load on the JVM. It holds only what CatchUpActivity calls.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context context;

    public LibVLC(Context context) { this.context = context; }

    public void release() { }
}
