// Stand-in for the engagement SDK's main entry: events, variables, users, inbox, push and in-app
// campaigns, all kept on the device (no backend). Payloads are JSON objects; the SDK's have a "cid".
package semusi.activitysdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import semusi.context.counthandler.CampaignActionHelper;
import semusi.context.ui.appInbox.FenraNexInboxMessage;
import semusi.context.ui.appInbox.IFenraNexSuccessCallback;
import semusi.context.utility.Utility;
import semusi.model.campaign.Campaign;
import semusi.model.user.User;

public class ContextSdk {
    /** The action of the in-app click broadcast to the app's package. */
    public static final String CAMPAIGN_CLICK = "semusi.context.CAMPAIGN_CLICK";
    private static final String VERSION = "1.0.0-standin";
    private static final int DELETED = 3;

    static Campaign shownInApp;
    static Campaign heldInApp;
    static boolean inAppSuspended;
    private static User user;

    private final SharedPreferences prefs;

    public ContextSdk(Context context) {
        prefs = prefs(context);
    }

    public String getAppId() {
        return prefs.getString("appId", null);
    }

    public String getAppKey() {
        return prefs.getString("appKey", null);
    }

    public String getApiKey() {
        return prefs.getString("apiKey", null);
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("semusi_sdk", Context.MODE_PRIVATE);
    }

    public static void tagEvent(String eventName, Map<String, String> attr, Context ctx) {
        queueEvent(eventName, attr, ctx);
    }

    public static void tagEventObj(String eventName, Map<String, Object> attr, Context ctx) {
        queueEvent(eventName, attr, ctx);
    }

    /** Queues the event on the device, only while tracking is allowed. */
    private static void queueEvent(String eventName, Map<String, ?> attr, Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        if (!prefs.getBoolean("tracking", true))
            return;
        try {
            JSONArray events = array(prefs, "events");
            events.put(new JSONObject().put("name", eventName).put("time", System.currentTimeMillis())
                    .put("attr", attr == null ? new JSONObject() : new JSONObject(attr)));
            prefs.edit().putString("events", events.toString()).commit();
        } catch (JSONException e) {
            Utility.loginfo("event not queued: " + e);
        }
    }

    private static JSONArray array(SharedPreferences prefs, String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences.Editor variables(Context ctx) {
        return ctx.getSharedPreferences("semusi_variables", Context.MODE_PRIVATE).edit();
    }

    public static void setCustomVariable(String key, Integer value, Context ctx) {
        variables(ctx).putInt(key, value).commit();
    }

    public static void setCustomVariable(String key, String value, Context ctx) {
        variables(ctx).putString(key, value).commit();
    }

    public static void setCustomVariable(String key, Long value, Context ctx) {
        variables(ctx).putLong(key, value).commit();
    }

    public static void setCustomVariable(String key, Float value, Context ctx) {
        variables(ctx).putFloat(key, value).commit();
    }

    public static void setCustomVariable(String key, Boolean value, Context ctx) {
        variables(ctx).putBoolean(key, value).commit();
    }

    public static Object getCustomVariable(String key, Context ctx) {
        return ctx.getSharedPreferences("semusi_variables", Context.MODE_PRIVATE).getAll().get(key);
    }

    public static String getSdkVersion() {
        return VERSION;
    }

    /** Made once per install. */
    public static String getInternalId(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        if (!prefs.contains("internalId"))
            prefs.edit().putString("internalId", UUID.randomUUID().toString()).commit();
        return prefs.getString("internalId", null);
    }

    public static void setUser(String[] userIds, Context ctx) {
        prefs(ctx).edit().putString("userIds", new JSONArray(Arrays.asList(userIds)).toString()).commit();
    }

    /** The user ids as a JSON array string, "" when none were set. */
    public static String getUserId(Context ctx) {
        return prefs(ctx).getString("userIds", "");
    }

    public static void setUser(User profile, Context ctx) {
        user = profile;
    }

    public static User getUser(Context ctx) {
        return user;
    }

    /** Status 0 asks for every message but the deleted ones; null userIds or mid match any. */
    private static List<FenraNexInboxMessage> findInbox(JSONArray inbox, int status, String[] userIds, String mid) {
        List<FenraNexInboxMessage> found = new ArrayList<>();
        for (int i = 0; i < inbox.length(); i++) {
            JSONObject message = inbox.optJSONObject(i);
            int messageStatus = message.optInt("status");
            if ((status == 0 ? messageStatus != DELETED : messageStatus == status)
                    && (userIds == null || Arrays.asList(userIds).contains(message.optString("uid")))
                    && (mid == null || mid.equals(message.optString("mid"))))
                found.add(new FenraNexInboxMessage(message));
        }
        return found;
    }

    public static List<FenraNexInboxMessage> getInboxMessage(int status, Context ctx) {
        return findInbox(array(prefs(ctx), "inbox"), status, null, null);
    }

    public static List<FenraNexInboxMessage> getInboxMessage(int status, String[] userIds, Context ctx) {
        return findInbox(array(prefs(ctx), "inbox"), status, userIds, null);
    }

    public static int getMessageCount(int status, Context ctx) {
        return getInboxMessage(status, ctx).size();
    }

    public static int getMessageCount(int status, String[] userIds, Context ctx) {
        return getInboxMessage(status, userIds, ctx).size();
    }

    public static FenraNexInboxMessage getInboxMessageForId(String mid, Context ctx) {
        List<FenraNexInboxMessage> found = findInbox(array(prefs(ctx), "inbox"), 0, null, mid);
        return found.isEmpty() ? null : found.get(0);
    }

    public static FenraNexInboxMessage getInboxMessageForId(String mid, String userId, Context ctx) {
        List<FenraNexInboxMessage> found = findInbox(array(prefs(ctx), "inbox"), 0, new String[] { userId }, mid);
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean updateInboxMessage(String mid, int status, Context ctx) {
        return updateInbox(mid, status, null, ctx);
    }

    public static boolean updatedInboxMessage(String mid, int status, String userId, Context ctx) {
        return updateInbox(mid, status, new String[] { userId }, ctx);
    }

    /** True when the message was found. */
    private static boolean updateInbox(String mid, int status, String[] userIds, Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        JSONArray inbox = array(prefs, "inbox");
        List<FenraNexInboxMessage> found = findInbox(inbox, 0, userIds, mid);
        try {
            for (FenraNexInboxMessage message : found)
                message.toJson().put("status", status);
        } catch (JSONException e) {
            return false;
        }
        prefs.edit().putString("inbox", inbox.toString()).commit();
        return !found.isEmpty();
    }

    /** There is no server to sync with: succeeds once the SDK has its keys. */
    public static void synchronizeInbox(IFenraNexSuccessCallback callback, int count, Context ctx) {
        String appId = new ContextSdk(ctx).getAppId();
        callback.callback(appId != null && appId.trim().length() > 0);
    }

    /** The payload as JSON when it is the SDK's (a non-empty "cid"), else null. */
    private static JSONObject sdkPayload(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            return json.optString("cid").isEmpty() ? null : json;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isFenraNexNotification(String payload) {
        return sdkPayload(payload) != null;
    }

    public static boolean isFenraNexNotification(RemoteMessage message) {
        return isFenraNexNotification(message.getData().get("message"));
    }

    public static boolean isPayloadHaveExternalUrl(String payload) {
        JSONObject json = sdkPayload(payload);
        return json != null && json.optString("url").matches("(?i)https?://.+");
    }

    public static void handleFenraNexPush(RemoteMessage message, Context ctx) {
        handleFenraNexPush(message.getData().get("message"), null, null, ctx);
    }

    public static void handleFenraNexPush(String payload, PendingIntent clickIntent, PendingIntent deleteIntent, Context ctx) {
        handleFenraNexPush(payload, clickIntent, deleteIntent, ctx, new ArrayList<>(), Objects.hashCode(payload));
    }

    /**
     * Keeps the campaign (and, with "inbox", the message) and posts its notification, with one
     * button for each non-null action intent; a silent payload posts none. A click on a payload
     * with an external url and no click intent opens that url.
     */
    public static void handleFenraNexPush(String payload, PendingIntent clickIntent, PendingIntent deleteIntent,
            Context ctx, ArrayList<PendingIntent> actionIntents, int notificationId) {
        Campaign campaign = handlePush(payload, ctx);
        if (campaign == null)
            return;
        JSONObject json = campaign.toJson();
        if (json.optBoolean("inbox"))
            addToInbox(json, ctx);
        if (json.optBoolean("sp"))
            return;
        if (clickIntent == null && isPayloadHaveExternalUrl(payload))
            clickIntent = PendingIntent.getActivity(ctx, notificationId, openUrlIntent(json), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("campaigns", "Campaigns", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(ctx, "campaigns")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(json.optString("title")).setContentText(json.optString("body"))
                .setContentIntent(clickIntent).setDeleteIntent(deleteIntent).setAutoCancel(true);
        JSONArray actions = json.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length() && i < actionIntents.size(); i++) {
            if (actionIntents.get(i) != null)
                builder.addAction(new Notification.Action.Builder(0, actions.optJSONObject(i).optString("text"),
                        actionIntents.get(i)).build());
        }
        manager.notify(notificationId, builder.build());
    }

    /** The owner is the payload's "uid", else the first user id set. */
    private static void addToInbox(JSONObject payload, Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        JSONArray inbox = array(prefs, "inbox");
        try {
            inbox.put(new JSONObject().put("mid", payload.getString("cid"))
                    .put("uid", payload.optString("uid", array(prefs, "userIds").optString(0)))
                    .put("title", payload.optString("title")).put("body", payload.optString("body"))
                    .put("url", payload.optString("url")).put("cdata", payload.optJSONObject("cdata"))
                    .put("status", 1).put("time", System.currentTimeMillis()));
        } catch (JSONException e) {
            Utility.loginfo("inbox message not kept: " + e);
        }
        prefs.edit().putString("inbox", inbox.toString()).commit();
    }

    /** The campaign of an SDK payload, kept so that it can be scheduled and clicked; null for another payload. */
    public static Campaign handlePush(String payload, Context ctx) {
        JSONObject json = sdkPayload(payload);
        if (json == null)
            return null;
        prefs(ctx).edit().putString("campaign." + json.optString("cid"), payload).commit();
        return new Campaign(json);
    }

    private static Campaign knownCampaign(String code, Context ctx) {
        JSONObject json = sdkPayload(prefs(ctx).getString("campaign." + code, null));
        return json == null ? null : new Campaign(json);
    }

    private static Intent openUrlIntent(JSONObject payload) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(payload.optString("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void handleOpenLinkUrl(String payload, Context ctx) {
        JSONObject json = sdkPayload(payload);
        if (json != null && !json.optString("url").isEmpty())
            ctx.startActivity(openUrlIntent(json));
    }

    private static void pushEvent(String eventName, String payload, Context ctx) {
        JSONObject json = sdkPayload(payload);
        if (json != null)
            queueEvent(eventName, Collections.singletonMap("cid", json.optString("cid")), ctx);
    }

    public static void pushNotificationReceived(RemoteMessage message, Context ctx) {
        pushEvent("push_received", message.getData().get("message"), ctx);
    }

    public static void pushNotificationViewed(RemoteMessage message, Context ctx) {
        pushEvent("push_viewed", message.getData().get("message"), ctx);
    }

    public static void pushNotificationClicked(Map<String, String> payloadMap, Context ctx) {
        pushEvent("push_clicked", payloadMap.get("message"), ctx);
    }

    public static void pushNotificationClicked(String payload, Context ctx) {
        pushEvent("push_clicked", payload, ctx);
    }

    /** Shows a known campaign in-app after delay seconds. */
    public static void scheduleCampaign(String code, int delay, String userId) {
        Context ctx = Api.context;
        Campaign campaign = knownCampaign(code, ctx);
        if (campaign != null)
            new Handler(Looper.getMainLooper()).postDelayed(() -> showInApp(campaign, ctx), delay * 1000L);
    }

    private static void showInApp(Campaign campaign, Context ctx) {
        if (inAppSuspended) {
            heldInApp = campaign;
            return;
        }
        shownInApp = campaign;
        queueEvent("campaign_viewed", Collections.singletonMap("cid", campaign.toJson().optString("cid")), ctx);
    }

    public static void suspendInApp(Context ctx) {
        inAppSuspended = true;
    }

    public static void resumeInApp(Context ctx) {
        inAppSuspended = false;
        Campaign held = heldInApp;
        heldInApp = null;
        if (held != null)
            showInApp(held, ctx);
    }

    public static void discardInApp(Context ctx) {
        heldInApp = null;
    }

    public static void dismissInApp() {
        shownInApp = null;
    }

    /**
     * A click on a campaign's action button: queued, handed to the app's listener, and, for the
     * campaign shown in-app when it has cdata, broadcast to the app's package.
     */
    public static void sendCampaignClickedActionButton(String code, String actionText) {
        Context ctx = Api.context;
        Campaign campaign = knownCampaign(code, ctx);
        if (campaign == null)
            return;
        Map<String, String> attr = new HashMap<>();
        attr.put("cid", code);
        attr.put("text", actionText);
        queueEvent("campaign_clicked", attr, ctx);
        CampaignActionHelper.CampaignActionListener listener = CampaignActionHelper.getInstance().getCampaignActionListener();
        if (listener != null)
            listener.onCampaignAction(campaign);
        JSONObject json = campaign.toJson();
        JSONObject cdata = json.optJSONObject("cdata");
        if (shownInApp != null && code.equals(shownInApp.toJson().optString("cid")) && cdata != null && cdata.length() > 0)
            ctx.sendBroadcast(new Intent(CAMPAIGN_CLICK).setPackage(ctx.getPackageName()).putExtra("tap", actionText)
                    .putExtra("url", json.optString("url")).putExtra("cdata", cdata.toString()).putExtra("ai_inapp", true));
    }
}
