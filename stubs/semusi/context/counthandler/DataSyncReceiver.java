// Stand-in for the engagement SDK's combined sync: hands the queued events over (there is no backend).
package semusi.context.counthandler;

import android.content.Context;
import android.content.SharedPreferences;

import semusi.activitysdk.ContextSdk;
import semusi.context.utility.Utility;

public class DataSyncReceiver {
    public static void doCombineGetRequest(Context ctx) {
        SharedPreferences prefs = ContextSdk.prefs(ctx);
        Utility.loginfo("combined sync: " + prefs.getString("events", "[]"));
        prefs.edit().remove("events").putLong("lastSync", System.currentTimeMillis()).commit();
    }
}
