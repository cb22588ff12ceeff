/* Stand-in for SDL's Java activity and the native emulator behind it, which no registry serves:
   only the members that CPCemu calls. The native side's file drop is logged under the tag "SDL". */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static View mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new View(this);
        setContentView(mLayout);
    }

    public static Context getContext() { return mSingleton; }

    public static View getContentView() { return mLayout; }

    /**
     * Only logs here; in SDL this method is native and passes the drop on.
     */
    public static void onNativeDropFile(String filename) { Log.d("SDL", filename); }
}
