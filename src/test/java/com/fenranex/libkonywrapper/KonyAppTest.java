package com.fenranex.libkonywrapper;

import android.content.Context;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import semusi.activitysdk.ContextSdk;

/** Starts the Kony host's main activity, as the app does before its JavaScript calls the plugin. */
@RunWith(RobolectricTestRunner.class)
public abstract class KonyAppTest {
    /**
     * The application context of the started host activity, set again before every test.
     */
    protected Context context;

    @Before
    public void startKonyApp() {
        // JUnit runs this superclass @Before before any subclass @Before, so subclasses can
        // already use context.
        context = Robolectric.buildActivity(KonyMain.class).setup().get().getApplicationContext();
    }

    /** A JavaScript callback that keeps the first argument of each call. */
    protected static Function recording(List<Object> received) {
        return args -> {
            // Only the first argument is kept, and any further arguments are dropped.
            received.add(args[0]);
            return null;
        };
    }

    /** The events that the SDK has queued on the device. */
    protected JSONArray queuedEvents() throws Exception {
        // Parses "[]" when no event has been queued yet.
        return new JSONArray(ContextSdk.prefs(context).getString("events", "[]"));
    }
}
