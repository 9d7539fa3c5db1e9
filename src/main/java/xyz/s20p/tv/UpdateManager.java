package xyz.s20p.tv;

import android.content.Context;

final class UpdateManager {
    UpdateManager(Context context) { }

    void start() { }
}
