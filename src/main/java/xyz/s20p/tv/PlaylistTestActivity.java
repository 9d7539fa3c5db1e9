package xyz.s20p.tv;

import android.app.Activity;

public class PlaylistTestActivity extends Activity {
    void stopForAuthorizationRevocation() { }
}
