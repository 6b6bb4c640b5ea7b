// Stand-in for SDL's activity, which runs the native game and is not part of this project:
// only the members that the project's activities use.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    public static SDLActivity mSingleton;
    public static String mDropFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }
}
