/*
 * Forwards incoming Firebase messages and token refreshes unchanged to the Kony FCM service, and
 * builds the PendingIntents that ContextSdk attaches when it shows a push.
 * showPushMessageNotification takes the next notification id from a counter kept in
 * SharedPreferences, builds one intent per action found in the message JSON, and hands them to
 * ContextSdk with a click intent and a delete broadcast. The persisted counter cycles through 1 to
 * 100 and is shared by the click, action and delete intents. A separate static id is used for the
 * notification itself.
 */
package com.fenranex.libkonywrapper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.konylabs.android.KonyMain;
import com.konylabs.fcm.KonyFCMService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import semusi.activitysdk.ContextSdk;

/**
 * Extends the Kony FCM service so incoming messages and token refreshes still go through Kony,
 * while this class builds FenraNex notification intents.
 */
public class FirebaseCustomListener extends KonyFCMService {

    /**
     * Upper bound of the persisted id; generatePushMessageNotificationId wraps to 1 past it, so
     * stored ids cycle through 1 to 100.
     */
    private static int maxPushMsgNotificationId = 100;
    /**
     * Static and kept only in memory; it is raised once per shown push, so the first push in a
     * process gets 10343.
     */
    private static int sdkNotificationId = 10342;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Message handling is left entirely to the Kony service.
        super.onMessageReceived(remoteMessage);
    }




    public void showPushMessageNotification(Context context, Map<String, String> message) {
        try {
            // Raised before use, so the action payloads and ContextSdk all see the new value.
            sdkNotificationId++;
            System.out.println("print message : " + message);
            int pushMsgNotificationId = generatePushMessageNotificationId(context);
            // The id is stored at once so the next call, including deletePendingIntent below,
            // continues from it instead of reusing it.
            saveIntPreferences("pushMsgNotificationId", pushMsgNotificationId, context);
            // This changes the caller's map and happens before the click intent is built from it,
            // so the tapped notification carries the tag.
            message.put("source", "appicepushwrapper");
            PendingIntent clickIntent = createNotificationPendingIntent(context, message, pushMsgNotificationId);

            String msg = message.get("message");
            // The list lines up by index with the message's actions array. Note that this service
            // is passed as the context, not the caller's.
            ArrayList<PendingIntent> pendingIntents = createNotificationPendingIntentsFromMap(this, message, sdkNotificationId);
            boolean payloadHaveExternalUrl = ContextSdk.isPayloadHaveExternalUrl(msg);
            // When the message holds an external URL, no click or delete intent is passed.
            // Otherwise the click intent and a delete broadcast are supplied.
            if (payloadHaveExternalUrl) {
                ContextSdk.handleFenraNexPush(msg, null, null, context, pendingIntents, sdkNotificationId);
            } else {
                // deletePendingIntent advances and stores the counter again, so a push in this
                // branch uses two ids; for example, stored 5 gives click id 6 and delete id 7.
                ContextSdk.handleFenraNexPush(msg, clickIntent, this.deletePendingIntent(context), context, pendingIntents, sdkNotificationId);
            }
        } catch (Exception e) {
            // Any exception is only printed, and the push is not retried.
            System.out.println("print if any exception : " + e);
        }

    }

    /**
     * Entry i matches action i, which is also written into its payload as selectedIndex. An entry
     * is null for an action left to the SDK or one whose intent could not be built. The list is
     * empty when the message key is missing, there are no actions, or the JSON fails to parse;
     * entries built before a later failure are kept.
     */
    public ArrayList<PendingIntent> createNotificationPendingIntentsFromMap(Context context, Map<String, String> message, int sdkNotificationId) {
        ArrayList<PendingIntent> pendingIntents = new ArrayList();

        try {
            String messageData = message.get("message");
            if (messageData != null) {
                JSONObject baseMessageObject = new JSONObject(messageData);
                if (baseMessageObject.has("actions") && baseMessageObject.getJSONArray("actions").length() > 0) {
                    JSONArray actionsArray = baseMessageObject.getJSONArray("actions");
                    int size = actionsArray.length();

                    for(int i = 0; i < size; ++i) {
                        JSONObject actionObject = actionsArray.getJSONObject(i);
                        String actValue = actionObject.optString("act");
                        // Nothing is saved between iterations, so every action of one message gets
                        // the same value.
                        int actionUniqueId = this.generatePushMessageNotificationId(context);
                        // The base object is copied by reparsing, so the fields added for one
                        // action do not leak into the base or the next action.
                        JSONObject actionMessageObject = new JSONObject(baseMessageObject.toString());
                        actionMessageObject.put("selectedIndex", i);
                        actionMessageObject.put("notificationId", sdkNotificationId);
                        actionMessageObject.put("source", "appicepushwrapper");
                        Map<String, String> actionMap = new HashMap();
                        actionMap.put("message", actionMessageObject.toString());
                        PendingIntent pendingIntent = null;
                        // dl, rml and cus use the inherited action intent, and rly uses a mutable
                        // intent so a typed reply can be filled in. Any other act adds null.
                        if (!actValue.equalsIgnoreCase("dl") && !actValue.equalsIgnoreCase("rml") && !actValue.equalsIgnoreCase("cus")) {
                            if (actValue.equalsIgnoreCase("rly")) {
                                pendingIntent = this.createNotificationPendingIntentForActionWithRemoteInput(context, actionMap, actValue, actionUniqueId);
                            } else {
                                Log.d("FenraNex PushWrapper", actValue + " Will be handled by SDK");
                            }
                        } else {
                            pendingIntent = this.createNotificationPendingIntentForAction(context, actionMap, actValue, actionUniqueId);
                        }

                        // Added even when null, so indexes stay aligned with selectedIndex.
                        pendingIntents.add(pendingIntent);
                    }
                } else {
                    Log.d("FenraNex PushWrapper", "FenranexLog No actions found in the message data.");
                }
            } else {
                Log.d("FenraNex PushWrapper", "FenranexLog message key not found in the data map.");
            }
        } catch (Throwable e) {
        }

        return pendingIntents;
    }


    /**
     * Returns the stored value plus one, wrapping above 100 to 1: stored 100 gives 1, and an empty
     * store gives 1. It does not save the result, so a caller that wants the next call to advance
     * must store it.
     */
    private final int generatePushMessageNotificationId(Context context) {
        int pushMsgNotificationId = loadIntSavedPreferences("pushMsgNotificationId", context);
        ++pushMsgNotificationId;
        if (pushMsgNotificationId > maxPushMsgNotificationId) {
            pushMsgNotificationId = 1;
        }

        return pushMsgNotificationId;
    }

    /**
     * Reads a string resource looked up by name and returns 1 when it is absent or not an integer.
     * Values above 50 are capped, so "80" gives 50.
     */
    private final int getMaxNotificationsCount(Context context) {
        int maxNoti = 1;
        String pkgName = context.getPackageName();
        int resId = context.getResources().getIdentifier("notify_push_msg_notifications_count", "string", pkgName);
        if (resId != 0) {
            String maxNotificationsStr = context.getString(resId);

            try {
                maxNoti = Integer.parseInt(maxNotificationsStr);
                if (maxNoti > 50) {
                    maxNoti = 50;
                }
            } catch (Exception e) {
            }
        }

        return maxNoti;
    }


    private PendingIntent deletePendingIntent(Context mContext) {
        // The only extra is d. campaignCampsReceiver acts only on ai_inapp with cdata, so this
        // broadcast alone fires no callback there.
        Intent deleteIntent = new Intent(mContext, campaignCampsReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("d", true);
        deleteIntent.putExtras(bundle);
        // The id is taken and stored so that each delete intent gets its own request code in the 1
        // to 100 cycle.
        int notificationId = this.generatePushMessageNotificationId(mContext);
        saveIntPreferences("pushMsgNotificationId", notificationId, mContext);
        System.out.println("deletePendingIntent " + notificationId);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(mContext, notificationId, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(mContext, notificationId, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        return pendingIntent;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * commit writes synchronously, so the next loadIntSavedPreferences sees the value at once.
     * Errors are swallowed, which leaves the old value in place.
     */
    public static void saveIntPreferences(String key, int value, Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("AppICEFCMWrapper", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(key, value);
            edit.commit();
        } catch (Exception e) {
        }

    }

    /**
     * Returns 0 when the key is absent or the read fails, which makes the first generated id 1.
     */
    public static int loadIntSavedPreferences(String key, Context ctx) {
        int value = 0;

        try {
            SharedPreferences sp = ctx.getSharedPreferences("AppICEFCMWrapper", Context.MODE_PRIVATE);
            value = sp.getInt(key, 0);
        } catch (Exception e) {
        }

        return value;
    }
    /**
     * Packs the map into parallel key and value arrays under push-notification-msg, aimed at the
     * Kony main activity of this app. The PendingIntent request code comes from the clock, while
     * notificationId is stored only as the requestCode extra. Any failure returns null.
     */
    protected final PendingIntent createNotificationPendingIntentForActionWithRemoteInput(Context context, Map<String, String> data, String actionId, int notificationId) {
        try {
            ArrayList<String[]> array = this.convertMapToKeyValueArrays(data);
            String[] keys = array.get(0);
            String[] values = array.get(1);
            Bundle bundleKeyValue = new Bundle();
            bundleKeyValue.putStringArray("push-msg-keys", keys);
            bundleKeyValue.putStringArray("push-msg-values", values);
            Intent mIntent = (new Intent()).putExtra("push-notification-msg", bundleKeyValue);
            String packageName = context.getPackageName();
            mIntent.setClassName(packageName, KonyMain.getMainActivityClassName());
            mIntent.putExtra("actionId", actionId);
            int requestCode = this.generateUniqueId();
            mIntent.putExtra("requestCode", notificationId);
            mIntent.setPackage(packageName);
            int flags = getPendingIntentFlags();
            return PendingIntent.getActivity(context, requestCode, mIntent, flags);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * FLAG_MUTABLE | FLAG_UPDATE_CURRENT from API 31, which requires a mutability flag, so the
     * system can fill in the typed reply; before that only FLAG_UPDATE_CURRENT.
     */
    private static int getPendingIntentFlags() {
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return flag;
    }
    /**
     * Index 0 holds the keys and index 1 the values, both in the map's iteration order, so key i
     * pairs with value i. On failure it returns two empty arrays, so get(0) and get(1) still work.
     */
    private ArrayList<String[]> convertMapToKeyValueArrays(Map<String, String> map) {
        try {
            String[] keys = map.keySet().toArray(new String[0]);
            String[] values = map.values().toArray(new String[0]);
            ArrayList<String[]> keyValueArrays = new ArrayList();
            keyValueArrays.add(keys);
            keyValueArrays.add(values);
            return keyValueArrays;
        } catch (Throwable e) {
            ArrayList<String[]> emptyKeyValueArrays = new ArrayList();
            emptyKeyValueArrays.add(new String[0]);
            emptyKeyValueArrays.add(new String[0]);
            return emptyKeyValueArrays;
        }
    }

    private int generateUniqueId() {
        try {
            // The cast keeps the low 32 bits of the millisecond clock, so the result can be
            // negative.
            return (int)System.currentTimeMillis();
        } catch (Throwable e) {
            return 0;
        }
    }

}
