// Stand-in for the Kony host's main activity: only the members that libkonywrapper calls.
package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class KonyMain extends Activity {

    private static KonyMain running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
    }

    /** The running main activity. */
    public static Context getAppContext() {
        return running;
    }

    public static String getMainActivityClassName() {
        return running.getClass().getName();
    }
}
