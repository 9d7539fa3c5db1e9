package xyz.s20p.tv;

import android.content.Context;

final class SiriControlClient {
    SiriControlClient(Context context) { }

    void start() { }
}
