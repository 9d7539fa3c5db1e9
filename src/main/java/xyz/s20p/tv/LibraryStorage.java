/*
 * Finds a named file in a library-data folder under the app's files directory. The first time, it
 * copies a file of the same name from the cache directory into place. The copy is written through
 * AtomicFile, and every failure is only logged before the target File is returned.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class LibraryStorage {
    private LibraryStorage() { }

    /** Returns the persistent library file, moving a copy left in the cache folder over if needed. */
    static File file(Context context, String name) {
        File folder = new File(context.getFilesDir(), "library-data");
        if (!folder.isDirectory() && !folder.mkdirs())
            Log.w("S20PLoadTime", "Persistent library directory unavailable");
        File target = new File(folder, name);
        File legacy = new File(context.getCacheDir(), name);
        // Runs only while the target is missing. The cache copy is left in place, and later calls
        // skip this step because the target now exists.
        if (!target.isFile() && legacy.isFile()) {
            AtomicFile atomic = new AtomicFile(target);
            try (InputStream in = new BufferedInputStream(new FileInputStream(legacy))) {
                FileOutputStream out = atomic.startWrite();
                try {
                    byte[] buffer = new byte[65_536];
                    for (int count; (count = in.read(buffer)) != -1;) out.write(buffer, 0, count);
                    atomic.finishWrite(out);
                } catch (IOException error) { atomic.failWrite(out); throw error; }
                // Copies the cached file's modification time onto the new file.
                if (!target.setLastModified(legacy.lastModified()))
                    Log.w("S20PLoadTime", "Library migration timestamp unavailable");
                Log.i("S20PLoadTime", "PERSISTENT_LIBRARY_MIGRATED");
            } catch (IOException error) {
                Log.w("S20PLoadTime", "Persistent library migration failed");
            }
        }
        return target;
    }
}
