// Stand-in for the engagement SDK's start calls: keeps the keys and the config on the device (no backend).
package semusi.activitysdk;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

public class Api {
    /** The context of the running app, for the calls that take none. */
    static Context context;

    public static void initSdk(String appId, String appKey, String apiKey, Context ctx) {
        initSdk(appId, appKey, apiKey, null, null, null, ctx);
    }

    public static void initSdk(String appId, String appKey, String apiKey, String region, String host,
            List<String> certs, Context ctx) {
        context = ctx;
        ContextSdk.prefs(ctx).edit().putString("appId", appId).putString("appKey", appKey)
                .putString("apiKey", apiKey).putString("region", region).putString("host", host)
                .putString("certs", certs == null ? null : new JSONArray(certs).toString()).commit();
    }

    /** Starts a new session: no in-app campaign is shown, held or suspended. */
    public static void startContext(Context ctx, SdkConfig config, boolean ignored) {
        context = ctx;
        ContextSdk.shownInApp = null;
        ContextSdk.heldInApp = null;
        ContextSdk.inAppSuspended = false;
        ContextSdk.prefs(ctx).edit().putBoolean("tracking", config.analyticsTrackingAllowed)
                .putBoolean("sslPinning", config.sslPinning).commit();
    }
}
