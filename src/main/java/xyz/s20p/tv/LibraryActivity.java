package xyz.s20p.tv;

import android.app.Activity;

public class LibraryActivity extends Activity {
}
