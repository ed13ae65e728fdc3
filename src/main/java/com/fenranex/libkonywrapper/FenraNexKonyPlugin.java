/*
 * Exposes static entry points that Kony app scripts call to drive the ContextSdk/Api library:
 * startup, event tagging, custom variables, user ids, the app inbox, push handling, in-app
 * control, campaign callbacks and location-settings checks. Almost every method fetches the
 * application Context from KonyMain and forwards to ContextSdk. Kony-side types such as Vector,
 * JSON strings and Function callbacks are converted into what the library takes, and results come
 * back as strings, booleans or ints. Many methods catch Throwable and return a default such as "",
 * false or 0 instead of throwing. Asynchronous answers reach scripts through Function.execute with
 * a one-element array.
 */
package com.fenranex.libkonywrapper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import semusi.activitysdk.Api;
import semusi.activitysdk.ContextSdk;
import semusi.activitysdk.SdkConfig;
import semusi.context.counthandler.CampaignActionHelper;
import semusi.context.counthandler.DataSyncReceiver;
import semusi.context.ui.appInbox.FenraNexInboxMessage;
import semusi.context.ui.appInbox.IFenraNexSuccessCallback;
import semusi.context.utility.Utility;
import semusi.model.campaign.Campaign;
import semusi.model.user.User;

/**
 * Holds no fields, so every call reads the application Context anew from KonyMain and nothing is
 * shared between calls except what ContextSdk keeps itself.
 */
public class FenraNexKonyPlugin {

    public static void startContext(String appId, String appKey, String apiClient,
                                    boolean analyticsTrackingAllowedState) {
        // Delegates with sslPinning set to false, so this overload never turns SSL pinning on.
        startContext(appId,appKey,apiClient,false,analyticsTrackingAllowedState);
    }

    public static void startContext(String appId, String appKey, String apiClient,boolean sslPinning,
            boolean analyticsTrackingAllowedState) {
        FirebaseApp.initializeApp(KonyMain.getAppContext().getApplicationContext());
        // The config is handed to Api.startContext rather than to initSdk, so its flags only take
        // effect through the start call below.
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.setAnalyticsTrackingAllowedState(analyticsTrackingAllowedState);
        sdkConfig.setSSLPinning(sslPinning);

        // Credentials are stored through initSdk before startContext runs, and both use the
        // application context.
        Api.initSdk(appId, appKey, apiClient, KonyMain.getAppContext().getApplicationContext());
        Api.startContext(KonyMain.getAppContext().getApplicationContext(), sdkConfig, false);
    }

    /**
     * Overload for a custom region, host and certificate list; its SdkConfig is left at defaults,
     * so analytics-tracking and SSL-pinning flags are not set on this path, and deviceId is not
     * passed on.
     */
    public static void startContext(String appId, String appKey, String apiClient, String deviceId, String region,
            String host, Vector<String> vectorCerts) {
        FirebaseApp.initializeApp(KonyMain.getAppContext().getApplicationContext());
        SdkConfig sdkConfig = new SdkConfig();

        // Stays null when vectorCerts is null or the conversion throws, and that null is what
        // initSdk receives.
        List<String> certs = null;
        try {
            if (vectorCerts != null) {
                String[] sArray = vectorCerts.toArray(new String[vectorCerts.size()]);
                // Arrays.asList returns a fixed-size list backed by the array; a Vector holding
                // two certificate strings becomes a two-element list in the same order.
                certs = Arrays.asList(sArray);
            }
        } catch (Throwable e) {
            System.out.println("error in vectorCerts " + e);
        }

        Api.initSdk(appId, appKey, apiClient, region, host, certs, KonyMain.getAppContext().getApplicationContext());
        Api.startContext(KonyMain.getAppContext().getApplicationContext(), sdkConfig, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean validateIntegration() {
        // Each flag starts as true and is cleared only when its value is present, so an exception
        // before a check leaves that entry counted as an issue.
        boolean appIdIssuePresent = true;
        boolean appKeyIssuePresent = true;
        boolean apiKeyIssuePresent = true;
        boolean validated = false;
        try {
            Context context = KonyMain.getAppContext().getApplicationContext();
            ContextSdk sdkObject = new ContextSdk(context);
            // Values are read back from a fresh ContextSdk built on the application context.
            String appId = sdkObject.getAppId();
            String apiKey = sdkObject.getApiKey();
            String appKey = sdkObject.getAppKey();

            // A value counts as present only when it is non-null and non-blank after trim; an
            // AppID of "   " fails the trim test and is logged as missing.
            if (sdkObject != null && appId != null && appId.length() > 0 && appId.trim().length() > 0) {
                appIdIssuePresent = false;
            } else {
                System.out.println("Missing Meta-data entry : AppID");
            }

            if (sdkObject != null && appKey != null && appKey.length() > 0 && appKey.trim().length() > 0) {
                appKeyIssuePresent = false;
            } else {
                System.out.println("Missing Meta-data entry : AppKey");
            }
            if (sdkObject != null && apiKey != null && apiKey.length() > 0 && apiKey.trim().length() > 0) {
                apiKeyIssuePresent = false;
            } else {
                System.out.println("Missing Meta-data entry : ApiKey");
            }

            // only reported as not installed when every entry is missing
            if (appIdIssuePresent != true || appKeyIssuePresent != true || apiKeyIssuePresent != true) {
                // With only AppKey present, one flag is false, so this still returns true while
                // the AppID and ApiKey lines are logged.
                validated = true;
            }
        } catch (Throwable e) {
            // Any exception leaves validated at false.
            System.out.println("exception in validate integration : " + e);
        }

        return validated;
    }

    /**
     * Parses attr as a JSON object into a nested Map through toMap, so '{"price":5,"tags":["a"]}'
     * is sent as {price=5, tags=[a]}. A null or empty attr sends no event at all, and malformed
     * JSON is dropped without a log line.
     */
    public static void tagEventObj(String eventName, String attr) {
        System.out.println("tagEventObj eventName = " + eventName + ", map = " + attr);
        try {
            Map<String, Object> toMap = null;
            if (attr != null && attr.length() > 0) {
                JSONObject jsonObject = new JSONObject(attr);
                if (jsonObject != null) {
                    toMap = toMap(jsonObject);
                    System.out.println("tagEventObj eventName = " + eventName + ", attr = " + toMap);
                    if (toMap != null)
                        ContextSdk.tagEventObj(eventName, toMap, KonyMain.getAppContext().getApplicationContext());
                }
            }
        } catch (Throwable e) {
        }

    }

    public static void tagEvent(String eventName, Map<String, String> attr) {
        // Unlike tagEventObj, has no try/catch, so any exception from the SDK reaches the caller.
        ContextSdk.tagEvent(eventName, attr, KonyMain.getAppContext().getApplicationContext());
    }

    /**
     * Only Integer, String, Long, Float and Boolean are forwarded; a Double or any other type is
     * ignored without notice. The five checks are independent, but the classes are disjoint, so at
     * most one setter runs.
     */
    public static void setCustomVariable(String key, Object value) {
        if (value instanceof Integer)
            ContextSdk.setCustomVariable(key, (Integer) value, KonyMain.getAppContext().getApplicationContext());
        if (value instanceof String)
            ContextSdk.setCustomVariable(key, (String) value, KonyMain.getAppContext().getApplicationContext());
        if (value instanceof Long)
            ContextSdk.setCustomVariable(key, (Long) value, KonyMain.getAppContext().getApplicationContext());
        if (value instanceof Float)
            ContextSdk.setCustomVariable(key, (Float) value, KonyMain.getAppContext().getApplicationContext());
        if (value instanceof Boolean)
            ContextSdk.setCustomVariable(key, (Boolean) value, KonyMain.getAppContext().getApplicationContext());
    }

    public static Object getCustomVariable(String key) {
        // Returns whatever the SDK holds for the key, typed as Object.
        return ContextSdk.getCustomVariable(key, KonyMain.getAppContext().getApplicationContext());
    }

    public static String getSdkVersion() {
        return ContextSdk.getSdkVersion();
    }

    public static String getInternalId() {
        return ContextSdk.getInternalId(KonyMain.getAppContext().getApplicationContext());
    }

    /**
     * A null userIds returns 0 without asking the SDK. With key and data both non-empty it counts
     * filtered messages from getInternalInboxList. Otherwise a non-empty Vector asks for the count
     * for those ids, and an empty one asks for the overall count.
     */
    public static int getMessageCount(int status, Vector<String> userIds, String key, String data) {
        int mCount = 0;
        try {
            List<FenraNexInboxMessage> inboxMessagesList = new ArrayList<>();

            if (userIds != null) {
                // For example, key "category" with data "offer" counts only messages whose custom
                // data maps category to "offer", ignoring case.
                if (key != null && key.length() > 0 && data != null && data.length() > 0) {
                    inboxMessagesList = getInternalInboxList(status, userIds, key, data);
                    if (inboxMessagesList != null)
                        mCount = inboxMessagesList.size();
                } else if (userIds != null && userIds.size() > 0) {
                    String[] strArray = userIds.toArray(new String[userIds.size()]);
                    mCount = ContextSdk.getMessageCount(status, strArray,KonyMain.getAppContext());
                } else {
                    mCount = ContextSdk.getMessageCount(status,KonyMain.getAppContext());
                }
            }
            System.out.println("getMessageCount " + mCount);
        } catch (Throwable e) {
        }
        return mCount;
    }

    /**
     * Returns a JSON array string built from each message's toJson. Unlike getMessageCount, a null
     * userIds without a filter still reaches the all-messages branch, while with a filter
     * getInternalInboxList returns an empty list for null ids.
     */
    public static String getInboxMessage(int status, Vector<String> userIds, String key, String data) {
        String FenraNexInboxJsonString = "";
        List<FenraNexInboxMessage> inboxMessagesList = new ArrayList<>();
        JSONArray inboxMessageArray = new JSONArray();
        try {
            if (key != null && key.length() > 0 && data != null && data.length() > 0) {
                inboxMessagesList = getInternalInboxList(status, userIds, key, data);
            } else if (userIds != null && userIds.size() > 0) {
                String[] strArray = userIds.toArray(new String[userIds.size()]);
                inboxMessagesList = ContextSdk.getInboxMessage(status,strArray ,KonyMain.getAppContext().getApplicationContext());
            } else {
                inboxMessagesList = ContextSdk.getInboxMessage(status,KonyMain.getAppContext().getApplicationContext());
            }

            if (inboxMessagesList != null) {
                for (int i = 0; i < inboxMessagesList.size(); i++) {
                    FenraNexInboxMessage fenraNexInboxMessage = inboxMessagesList.get(i);
                    // Order of the SDK list is kept in the JSON array.
                    inboxMessageArray.put(fenraNexInboxMessage.toJson());
                }
            }
        } catch (Throwable e) {
            FenraNexInboxJsonString = "";
        }
        // Runs after the try block, so after an exception the result is the JSON of the messages
        // added before the throw, or "[]" when none were.
        if (inboxMessageArray != null)
            FenraNexInboxJsonString = inboxMessageArray.toString();
        System.out.println("getInboxMessage " + FenraNexInboxJsonString);
        return FenraNexInboxJsonString;
    }

    /**
     * An empty or null mid returns "" without a lookup; a non-empty userId selects the per-user
     * lookup, otherwise the lookup is by message id alone.
     */
    public static String getInboxMessageForId(String mid, String userId) {
        String fenranexInboxMessageString = "";
        try {
            if (mid != null && mid.length() > 0) {
                FenraNexInboxMessage inboxMessage = null;
                if (userId != null && userId.length() > 0)
                    inboxMessage = ContextSdk.getInboxMessageForId(mid, userId, KonyMain.getAppContext().getApplicationContext());
                else
                    inboxMessage = ContextSdk.getInboxMessageForId(mid, KonyMain.getAppContext().getApplicationContext());

                if (inboxMessage != null) {
                    JSONObject messageObject = inboxMessage.toJson();
                    if (messageObject != null)
                        fenranexInboxMessageString = messageObject.toString();
                }
            }
            System.out.println("getInboxMessageForId " + fenranexInboxMessageString);
        } catch (Throwable e) {

        }
        return fenranexInboxMessageString;
    }

    /**
     * Returns false for an empty mid or on any exception; a non-empty userId routes to the
     * per-user update, otherwise the id-only update is used.
     */
    public static boolean updatedInboxMessage(String mid, int status, String userId) {
        boolean isStatusChanged = false;
        try {
            if (mid != null && mid.length() > 0) {
                if (userId != null && userId.length() > 0)
                    isStatusChanged = ContextSdk.updatedInboxMessage(mid, status, userId, KonyMain.getAppContext().getApplicationContext());
                else
                    isStatusChanged = ContextSdk.updateInboxMessage(mid, status, KonyMain.getAppContext().getApplicationContext());
            } else {
                isStatusChanged = false;
            }
        } catch (Throwable e) {

        }
        return isStatusChanged;
    }

    /**
     * Posts the sync start to the main looper, so this method returns before syncing begins. The
     * SDK later answers through IFenraNexSuccessCallback, which passes the success flag to the
     * Kony Function as a one-element Boolean array. count goes to the SDK unchanged.
     */
    public static void synchronizeInbox(int count, Function callback) {
        Context context = KonyMain.getAppContext().getApplicationContext();
        try {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ContextSdk.synchronizeInbox(new IFenraNexSuccessCallback() {
                        @Override
                        public void callback(boolean success) {
                            // A null callback is allowed: the sync still runs and its result is
                            // dropped.
                            if (callback != null) {
                                try {
                                    callback.execute(new Boolean[] { Boolean.valueOf(success) });
                                } catch (Throwable e) {
                                    // Errors thrown by the script callback are logged through
                                    // Utility.loginfo and not rethrown into the SDK.
                                    Utility.loginfo("LibKonyWrapper: execute " + e);
                                }
                            }
                        }
                    }, count, context);
                }
            });

        } catch (Throwable e) {
            System.out.println("synchronizeInbox : exception " + e);
        }
    }

    public static Object getUser() {
        // Returned as Object so script code can hold it and pass it back to setUser.
        return ContextSdk.getUser(KonyMain.getAppContext().getApplicationContext());
    }

    public static void setUser(Object user) {
        // Any argument that is not a User, including null, is ignored.
        if (user instanceof User)
            ContextSdk.setUser((User) user, KonyMain.getAppContext().getApplicationContext());
    }

    /**
     * Builds a campaignCampsReceiver on the main thread with a ClickCallback that forwards each
     * non-empty payload to the Function as a one-element String array. The receiver object is not
     * stored in any field here.
     */
    public static void sendClickCallback(Function callback) {
        Context context = KonyMain.getAppContext().getApplicationContext();
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                ClickCallback appCallback = new ClickCallback() {
                    @Override
                    public void clickPayload(String payload) {
                        // Null and empty payloads are dropped before the Function is reached.
                        if (payload != null && payload.length() > 0) {
                            if (callback != null) {
                                try {
                                    System.out.println("FenraNexKonyPlugin : sendClickCallback : " + payload);
                                    callback.execute(new String[] { payload });
                                } catch (Throwable e) {
                                    System.out.println("FenraNexKonyPlugin : sendClickCallback : error " + e);
                                }
                            }
                        }
                    }
                };
                new campaignCampsReceiver(appCallback);
            }
        });
    }

    public static void pushNotificationReceived(RemoteMessage message) {
        try {
            // Each push wrapper below swallows exceptions, so a bad message fails with no result
            // and no log.
            ContextSdk.pushNotificationReceived(message, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {

        }
    }

    public static void pushNotificationViewed(RemoteMessage message) {
        try {
            ContextSdk.pushNotificationViewed(message, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {
        }
    }

    /**
     * Takes the click payload as a key/value map; the String overload below takes it as raw text.
     */
    public static void pushNotificationClicked(Map<String, String> payloadMap) {
        try {
            ContextSdk.pushNotificationClicked(payloadMap, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {

        }
    }

    public static void pushNotificationClicked(String payload) {
        try {
            ContextSdk.pushNotificationClicked(payload, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {

        }
    }

    public static void handleFenraNexNotification(RemoteMessage message) {
        try {
            ContextSdk.handleFenraNexPush(message, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {

        }
    }

    public static void handleFenraNexNotification(String payload) {
        try {
            // The string form passes null for the two middle arguments, while the RemoteMessage
            // form hands the whole message over.
            ContextSdk.handleFenraNexPush(payload, null, null, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {
        }
    }

    public static boolean isFenraNexNotification(String payload) {
        boolean ans = false;
        try {
            // Returns false both for a payload the SDK does not recognize and when the check
            // throws.
            ans = ContextSdk.isFenraNexNotification(payload);
        } catch (Throwable e) {
        }
        return ans;
    }

    public static boolean isFenraNexNotification(RemoteMessage message) {
        boolean ans = false;
        try {
            ans = ContextSdk.isFenraNexNotification(message);
        } catch (Throwable e) {
        }
        return ans;
    }

    /**
     * An empty Vector does nothing; a null Vector throws on isEmpty and the exception is caught
     * and logged. Otherwise the ids go to the String-array overload of setUser in Vector order.
     */
    public static void setUserId(Vector<String> userId) {
        try {
            if (!userId.isEmpty()) {
                String[] uids = userId.toArray(new String[userId.size()]);
                ContextSdk.setUser(uids, KonyMain.getAppContext().getApplicationContext());
            }
        } catch (Throwable e) {
            System.out.println("exception : in setUserId : " + e);
        }
    }

    /**
     * The SDK returns user ids as a JSON array string, and its elements are copied into a new
     * array. For example '["u1","u2"]' comes back as '["u1","u2"]', while an empty, missing or
     * unparseable list yields "" rather than "[]".
     */
    public static String getUserId() {
        String usersValue = "";
        JSONArray jsonArray = new JSONArray();
        try {
            String idsUserList = ContextSdk.getUserId(KonyMain.getAppContext().getApplicationContext());
            if (idsUserList != null && idsUserList.length() > 0) {
                JSONArray userIdList = new JSONArray(idsUserList);
                if (userIdList != null && userIdList.length() > 0) {
                    for (int i = 0; i < userIdList.length(); i++) {
                        jsonArray.put(userIdList.get(i));
                    }
                } else {
                    System.out.println("User id list is empty");
                }
            } else {
                System.out.println("User id list is empty");
            }

            // Only a non-empty array is serialized, which is why an empty list leaves the result
            // at "".
            if (jsonArray != null && jsonArray.length() > 0) {
                usersValue = jsonArray.toString();
            }
        } catch (Throwable e) {
        }

        return usersValue;
    }

    /**
     * True only when the SDK recognizes the payload and the JSON holds an "sp" value that
     * optBoolean reads as true. optBoolean accepts a boolean or the string "true" in any case, so
     * {"sp":"TRUE"} gives true, while {"sp":1} gives false.
     */
    public static boolean isSilentPush(String payload) {
        boolean isSpushEnabled = false;
        try {
            boolean isValidFenraNexPush = ContextSdk.isFenraNexNotification(payload);
            if (isValidFenraNexPush) {
                // A recognized payload that is not a JSON object throws here and is logged, with
                // the result left false.
                JSONObject jsonObject = new JSONObject(payload);
                if (jsonObject.has("sp")) {
                    isSpushEnabled = jsonObject.optBoolean("sp");
                } else {
                    isSpushEnabled = false;
                }
            }
        } catch (Throwable e) {
            isSpushEnabled = false;
            System.out.println("exception in Silent push parsing : " + e);
        }
        return isSpushEnabled;
    }

    public static void handleClickOnPush(String payload) {
        try {
            // Hands the payload to the SDK's open-link handling; failures are logged, not
            // rethrown.
            ContextSdk.handleOpenLinkUrl(payload, KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {
            System.out.println("exception in handleClickOnPush : " + e);
        }
    }

    /**
     * Converts a JSONObject recursively: nested arrays become Lists through toList and nested
     * objects become Maps. JSONObject.NULL values are stored as they are, not turned into Java
     * null. A HashMap is used, so key order is not kept. An exception stops the walk and returns
     * the entries copied so far.
     */
    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        try {
            Iterator<String> keysItr = object.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    // Recursion is mutual with toList, so depth follows the JSON nesting, e.g.
                    // {"a":[{"b":1}]} becomes {a=[{b=1}]}.
                    value = toList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                map.put(key, value);
            }
        } catch (Throwable e) {
        }
        return map;
    }

    /**
     * Same conversion as toMap for arrays, keeping element order; an exception returns the
     * elements copied before it.
     */
    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                list.add(value);
            }
        } catch (Throwable e) {
        }
        return list;
    }

    /**
     * Fetches the inbox for the given ids and keeps messages whose custom data value at key,
     * turned into a string, equals data ignoring case. With custom data {tier=Gold}, key "tier"
     * and data "gold" the message is kept, and a numeric 5 is compared as "5". A null userIds
     * returns an empty list, while an empty Vector passes an empty array to the SDK.
     */
    private static List<FenraNexInboxMessage> getInternalInboxList(int status, Vector<String> userIds, String key, String data) {
        List<FenraNexInboxMessage> inboxMessagesList = new ArrayList<>();
        try {

            if (userIds != null) {
                String[] strArray = userIds.toArray(new String[userIds.size()]);
                if (key != null && key.length() > 0 && data != null && data.length() > 0) {
                    // The key/data test is repeated here, so a direct call with an empty key or
                    // data also returns an empty list.
                    List<FenraNexInboxMessage> localInboxMessageArray = ContextSdk.getInboxMessage(status,strArray, KonyMain.getAppContext().getApplicationContext());
                    if (localInboxMessageArray != null) {
                        for (int i = 0; i < localInboxMessageArray.size(); i++) {
                            FenraNexInboxMessage fenraNexInboxMessage = localInboxMessageArray.get(i);
                            Map<String, Object> objectMap = fenraNexInboxMessage.getCustomData();
                            // The catch sits outside the loop, so an exception from any message,
                            // such as a null custom-data map, ends the scan and returns only the
                            // matches found before it.
                            boolean containsData = objectMap.containsKey(key);
                            if (containsData) {
                                Object strObj = objectMap.get(key);
                                if (strObj != null) {
                                    String objStr = strObj.toString();
                                    if (objStr != null && objStr.length() > 0) {
                                        if (objStr.equalsIgnoreCase(data))
                                            inboxMessagesList.add(fenraNexInboxMessage);
                                    }
                                }
                            }
                        }
                    } else {
                        System.out.println("There is no data attached for this userid");
                    }

                }
            } else {
                System.out.println("Users is null");
            }
        } catch (Throwable e) {
        }
        return inboxMessagesList;
    }

    /**
     * Starts the DataSyncReceiver combined GET request on the application context; exceptions are
     * swallowed.
     */
    public static void CallInternalApis() {
        try {
            DataSyncReceiver.doCombineGetRequest(KonyMain.getAppContext().getApplicationContext());
        } catch (Throwable e) {

        }
    }

    public static void resumeInApp() {
        // The three in-app calls below have no try/catch, so SDK exceptions reach the caller.
        ContextSdk.resumeInApp(KonyMain.getAppContext().getApplicationContext());
    }

    public static void suspendInApp() {
        ContextSdk.suspendInApp(KonyMain.getAppContext().getApplicationContext());
    }

    public static void discardInApp() {
        ContextSdk.discardInApp(KonyMain.getAppContext().getApplicationContext());
    }

    public static void dismissInAppUI() {
        // The only in-app call that takes no Context.
        ContextSdk.dismissInApp();
    }

    /**
     * returns location service enabled status
     * @param requestModifyLocationSettings when true, a failed settings check does not call locationError
     * @param locationEnabled callback receiving whether location is usable by the app
     * @param locationError callback receiving "SETTINGS_RESOLUTION_REQUIRED" when the settings check fails
     */
    public static void checkLocationSettings(boolean requestModifyLocationSettings, Function locationEnabled, Function locationError) {
        // Passing priority 0 makes the other overload fall back to balanced power accuracy.
        checkLocationSettings(0, requestModifyLocationSettings,locationEnabled,locationError);
    }

    /**
     * returns location service enabled status
     * @param priority location request priority, balanced power accuracy when not positive
     * @param requestModifyLocationSettings when true, a failed settings check does not call locationError
     * @param locationEnabled callback receiving whether location is usable by the app
     * @param locationError callback receiving "SETTINGS_RESOLUTION_REQUIRED" when the settings check fails
     */
    public static void checkLocationSettings(int priority, boolean requestModifyLocationSettings, Function locationEnabled, Function locationError) {
        // Asynchronous: it returns at once, and the Play services Task later answers through the
        // listeners. Success sends locationEnabled the result of isLocationEnabledForApp, while
        // failure sends locationError the resolution code unless requestModifyLocationSettings is
        // true. Any setup exception is logged and neither callback fires.
        Context context = KonyMain.getAppContext().getApplicationContext();
        try {
            LocationRequest locationRequest;
            if (priority > 0) {
                // A positive priority is passed to the builder as given, e.g.
                // Priority.PRIORITY_HIGH_ACCURACY (100). The 10000 is the interval in
                // milliseconds.
                locationRequest = new LocationRequest.Builder(priority, 10000).build();
            } else {
                locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10000).build();
            }
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(context);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    try {
                        LocationSettingsStates states = locationSettingsResponse.getLocationSettingsStates();
                        // A response without settings states reports false to locationEnabled.
                        if(states != null) {
                            // settings are satisfied; still check app permission and providers
                            boolean isLocationServiceEnabled = isLocationEnabledForApp();
                            // A null locationEnabled throws here, and the catch below logs it.
                            locationEnabled.execute(new Boolean[]{isLocationServiceEnabled});
                        } else {
                            locationEnabled.execute(new Boolean[]{false});
                        }
                    } catch (Throwable t) {
                        System.out.println("LocationSettingsResponse exception " + t);
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // When requestModifyLocationSettings is true the failure is silent: neither
                    // callback is called.
                    if(!requestModifyLocationSettings) {
                        try {
                            locationError.execute(new String[]{"SETTINGS_RESOLUTION_REQUIRED"});
                        } catch (Throwable t) {
                            System.out.println("addOnFailureListener exception " + t);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            System.out.println("checkLocationSettings exception " + t);
        }
    }

    /**
     * Requires either fine or coarse location permission, then either the GPS or the network
     * provider to be enabled. For example, coarse granted with GPS off and network on gives true,
     * while no permission gives false without querying the providers.
     */
    public static boolean isLocationEnabledForApp() {
        Context context = KonyMain.getAppContext().getApplicationContext();
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!hasLocationPermission) {
            return hasLocationPermission;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled || isNetworkEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Registers a listener on the CampaignActionHelper singleton that serializes each clicked
     * Campaign to a JSON string and passes it to the Function as a one-element String array. Only
     * Exception is caught, and it is logged.
     */
    public static void addCampaignActionButtonClickCallback(Function callback) {
        CampaignActionHelper campaignActionHelper = CampaignActionHelper.getInstance();
        campaignActionHelper.setCampaignActionListener( campaign ->  {
            try {
                JSONObject jsonObject = campaign.toJson();
                String campaignText = jsonObject.toString();
                callback.execute(new String[]{campaignText});
            } catch (Exception exception) {
                System.out.println("exception in addCampaignActionButtonClickCallback : " + exception);
            }
        });
    }

    public static void scheduleCampaign(String code, int delay,String userId) {
        try {
            // code, delay and userId go to the SDK unchanged; exceptions are swallowed.
            ContextSdk.scheduleCampaign(code, delay,userId);
        } catch (Throwable e) {

        }
    }

    public static void sendCampaignClickEvent(String code, String actionText) {
        try {
            // Forwards the campaign code and the clicked button text; exceptions are swallowed.
            ContextSdk.sendCampaignClickedActionButton(code, actionText);
        } catch (Throwable e) {

        }
    }

    /**
     * Returns the handled Campaign as a JSON string. A null campaign makes toJson throw, and the
     * catch turns that, like any other failure, into "".
     */
    public static String handlePush(String payload) {
        Context context = KonyMain.getAppContext().getApplicationContext();
        try {
            Campaign camp = ContextSdk.handlePush( payload, context);
            return camp.toJson().toString();
        } catch (Throwable e) {

        }
        return "";
    }



}
