/* Stand-in for LibVLC's Media: the address a MediaPlayer opens. */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }

    public void release() { }
}
