/*
 * Boots the Kony host's KonyMain under Robolectric and then calls the plugin the way the app's
 * JavaScript would, printing each call and its result instead of asserting. Five stages run in a
 * fixed order on shared state: the context keys set first carry over into the later stages, push
 * posts the sale notification whose delete intent campaigns fires, and the permission that
 * location grants stays on the application. Callbacks are lambdas that print what they get, and
 * posted work runs whenever the main looper is idled.
 */
package com.fenranex.libkonywrapper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import semusi.activitysdk.ContextSdk;
import semusi.model.user.User;

/**
 * The start (README: mvn -q test -Dtest=KonyAppExample): a Kony app's part, and no more. It starts
 * the Kony host, calls FenraNexKonyPlugin as the app's JavaScript would and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class KonyAppExample {

    private static void show(String call, Object result) {
        // The result is joined by string concatenation, so a null result prints as "null".
        System.out.println(call + " -> " + result);
    }

    /** A JavaScript callback that prints what it gets. */
    private static Function printing(String name) {
        // A Kony Function written as a lambda; it prints the name and all of its arguments and
        // returns null.
        return args -> {
            System.out.println(name + " called with " + Arrays.toString(args));
            return null;
        };
    }

    private static String queuedEvents() {
        // Reads the raw events JSON from the SDK prefs and falls back to "[]" when nothing is
        // queued.
        return ContextSdk.prefs(KonyMain.getAppContext()).getString("events", "[]");
    }

    @Test
    public void run() throws Exception {
        // Runs the activity setup before any stage, because every stage reaches the app through
        // KonyMain.getAppContext().
        Robolectric.buildActivity(KonyMain.class).setup();
        startAndProfile();
        push();
        inbox();
        campaigns();
        location();
    }

    private void startAndProfile() {
        // StartAndProfileTest expects false here, since no keys have been stored yet.
        show("validateIntegration() before start", FenraNexKonyPlugin.validateIntegration());
        // The three overloads run one after another and each replaces the stored keys; the last
        // one also stores region, host and certs, and StartAndProfileTest shows that it leaves
        // sslPinning false.
        FenraNexKonyPlugin.startContext("app-id", "app-key", "api-key", true);
        FenraNexKonyPlugin.startContext("app-id", "app-key", "api-key", false, true);
        FenraNexKonyPlugin.startContext("app-id", "app-key", "api-key", "device-1", "eu", "sdk.example.org",
                new Vector<>(Arrays.asList("cert-1")));
        show("startContext (three overloads), validateIntegration()", FenraNexKonyPlugin.validateIntegration());

        Map<String, String> attr = new HashMap<>();
        attr.put("screen", "home");
        FenraNexKonyPlugin.tagEvent("opened", attr);
        // The nested object and array are kept as nested JSON inside the event's attr.
        FenraNexKonyPlugin.tagEventObj("bought", "{\"item\":{\"sku\":\"A1\",\"qty\":2},\"tags\":[\"new\",{\"promo\":true}]}");
        // An empty string queues no event, so "nothing" never shows in the printed queue.
        FenraNexKonyPlugin.tagEventObj("nothing", "");
        show("events queued on the device", queuedEvents());

        // One value of each boxed type; the long is beyond int range, and StartAndProfileTest
        // expects the double to read back as null.
        Object[][] variables = { { "level", 7 }, { "tier", "gold" }, { "points", 9000000000L },
                { "ratio", 1.5f }, { "vip", true }, { "score", 2.5d } };
        for (Object[] variable : variables) {
            FenraNexKonyPlugin.setCustomVariable((String) variable[0], variable[1]);
            Object kept = FenraNexKonyPlugin.getCustomVariable((String) variable[0]);
            show("setCustomVariable(" + variable[0] + ", " + variable[1] + "), getCustomVariable",
                    kept == null ? null : kept + " (" + kept.getClass().getSimpleName() + ")");
        }
        show("getSdkVersion()", FenraNexKonyPlugin.getSdkVersion());
        show("getInternalId()", FenraNexKonyPlugin.getInternalId());
        // StartAndProfileTest expects the same 36-character id on every call.
        show("getInternalId() again", FenraNexKonyPlugin.getInternalId());

        FenraNexKonyPlugin.setUserId(new Vector<>(Arrays.asList("user-1", "user-2")));
        show("setUserId([user-1, user-2]), getUserId()", FenraNexKonyPlugin.getUserId());
        // StartAndProfileTest shows that an empty vector leaves the earlier ids stored, so this
        // prints ["user-1","user-2"] again.
        FenraNexKonyPlugin.setUserId(new Vector<>());
        show("setUserId([]), getUserId()", FenraNexKonyPlugin.getUserId());
        User user = new User();
        FenraNexKonyPlugin.setUser(user);
        // Compares by identity, so true means the same User object came back.
        show("setUser(user), getUser() is that user", FenraNexKonyPlugin.getUser() == user);
    }

    private void push() {
        // Has three actions; PushTest expects the posted notification to carry two buttons, dl and
        // rly, and no pending intent for share.
        String sale = "{\"cid\":\"sale-1\",\"title\":\"Sale\",\"body\":\"20% off\",\"url\":\"app://sale\","
                + "\"actions\":[{\"act\":\"dl\",\"text\":\"Open\"},{\"act\":\"rly\",\"text\":\"Reply\"},{\"act\":\"share\",\"text\":\"Share\"}]}";
        // The sp flag is true, so the payload counts as a silent push and no notification is
        // posted for it.
        String silent = "{\"cid\":\"sync-1\",\"sp\":true}";
        // With no cid, this payload is not recognised, and handlePush returns an empty string for
        // it.
        String foreign = "{\"title\":\"From another service\"}";
        Context context = KonyMain.getAppContext();
        FirebaseCustomListener service = Robolectric.buildService(FirebaseCustomListener.class).create().get();
        // Each payload is run through the recognition checks, delivery by the listener service,
        // the three tracking calls and handlePush.
        for (String payload : new String[] { sale, silent, foreign }) {
            RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", payload).build();
            show("isFenraNexNotification(RemoteMessage " + payload + ")", FenraNexKonyPlugin.isFenraNexNotification(message));
            show("isFenraNexNotification(String)", FenraNexKonyPlugin.isFenraNexNotification(payload));
            show("isSilentPush", FenraNexKonyPlugin.isSilentPush(payload));
            service.onMessageReceived(message);
            FenraNexKonyPlugin.pushNotificationReceived(message);
            FenraNexKonyPlugin.pushNotificationViewed(message);
            FenraNexKonyPlugin.pushNotificationClicked(payload);
            show("handlePush", FenraNexKonyPlugin.handlePush(payload));
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Only the sale payload is expected to have posted a notification here.
        for (StatusBarNotification posted : notifications.getActiveNotifications())
            show("notification posted, id " + posted.getId(), posted.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " / " + posted.getNotification().extras.getString(Notification.EXTRA_TEXT)
                    + ", actions: " + posted.getNotification().actions.length);
        show("saved pushMsgNotificationId", FirebaseCustomListener.loadIntSavedPreferences("pushMsgNotificationId", context));
        // Changing the cid makes this a separate notification, so the active count grows by one.
        FenraNexKonyPlugin.handleFenraNexNotification(sale.replace("sale-1", "sale-2"));
        show("handleFenraNexNotification(String), notifications now", notifications.getActiveNotifications().length);
        // PushTest expects an ACTION_VIEW activity start whose data is the push's url.
        FenraNexKonyPlugin.handleClickOnPush(sale);
        Intent opened = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
        show("handleClickOnPush started", opened.getAction() + " " + opened.getDataString());
        show("push events queued", queuedEvents());
        // The token is forwarded to the KonyFCMService prefs under the key "token".
        service.onNewToken("tok-1");
        show("onNewToken(tok-1), Kony keeps", context.getSharedPreferences("KonyFCMService", Context.MODE_PRIVATE).getString("token", null));
    }

    private void inbox() {
        FenraNexKonyPlugin.setUserId(new Vector<>(Arrays.asList("user-1", "user-2")));
        FirebaseCustomListener service = Robolectric.buildService(FirebaseCustomListener.class).create().get();
        // news-1 has no uid, while news-2 and news-3 are for user-2; only news-2 carries tier
        // gold.
        String[] payloads = { "{\"cid\":\"news-1\",\"title\":\"News\",\"inbox\":true}",
                "{\"cid\":\"news-2\",\"title\":\"Gold offer\",\"uid\":\"user-2\",\"inbox\":true,\"cdata\":{\"tier\":\"gold\"}}",
                "{\"cid\":\"news-3\",\"title\":\"Weekly\",\"uid\":\"user-2\",\"inbox\":true}" };
        for (String payload : payloads)
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", payload).build());
        // Per InboxTest, an empty vector matches every user when no filter is given.
        Vector<String> none = new Vector<>();
        Vector<String> user2 = new Vector<>(Arrays.asList("user-2"));
        show("getMessageCount(0, [], , )", FenraNexKonyPlugin.getMessageCount(0, none, "", ""));
        show("getInboxMessage(0, [], , )", FenraNexKonyPlugin.getInboxMessage(0, none, "", ""));
        show("getMessageCount(1, [user-2], , )", FenraNexKonyPlugin.getMessageCount(1, user2, "", ""));
        show("getInboxMessage(1, [user-2], , )", FenraNexKonyPlugin.getInboxMessage(1, user2, "", ""));
        // GOLD matches gold because the value compares without regard to case.
        show("getMessageCount(0, [user-2], tier, GOLD)", FenraNexKonyPlugin.getMessageCount(0, user2, "tier", "GOLD"));
        show("getInboxMessage(0, [user-2], tier, GOLD)", FenraNexKonyPlugin.getInboxMessage(0, user2, "tier", "GOLD"));
        show("getInboxMessageForId(news-2, )", FenraNexKonyPlugin.getInboxMessageForId("news-2", ""));
        show("getInboxMessageForId(, )", FenraNexKonyPlugin.getInboxMessageForId("", ""));
        show("updatedInboxMessage(news-1, 2, )", FenraNexKonyPlugin.updatedInboxMessage("news-1", 2, ""));
        show("updatedInboxMessage(news-2, 2, user-2)", FenraNexKonyPlugin.updatedInboxMessage("news-2", 2, "user-2"));
        show("updatedInboxMessage(, 2, )", FenraNexKonyPlugin.updatedInboxMessage("", 2, ""));
        show("getMessageCount(0, [], , )", FenraNexKonyPlugin.getMessageCount(0, none, "", ""));
        show("getMessageCount(1, [], , )", FenraNexKonyPlugin.getMessageCount(1, none, "", ""));
        // The answer arrives only when the looper is idled on the next line; keys were stored in
        // startAndProfile.
        FenraNexKonyPlugin.synchronizeInbox(5, printing("synchronizeInbox callback"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void campaigns() throws Exception {
        FenraNexKonyPlugin.sendClickCallback(printing("click callback"));
        FenraNexKonyPlugin.addCampaignActionButtonClickCallback(printing("campaign action callback"));
        // Registers the campaigns by cid; a click on gold later hands its cdata to the click
        // callback.
        show("handlePush(gold)", FenraNexKonyPlugin.handlePush("{\"cid\":\"gold\",\"title\":\"Gold\",\"url\":\"app://gold\",\"cdata\":{\"tier\":\"gold\"}}"));
        show("handlePush(plain)", FenraNexKonyPlugin.handlePush("{\"cid\":\"plain\",\"title\":\"Plain\"}"));
        // The delay is two seconds, so idling for exactly two seconds shows the campaign before
        // the click is sent.
        FenraNexKonyPlugin.scheduleCampaign("gold", 2, "user-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("scheduleCampaign(gold, 2, user-1), 2 s later; sendCampaignClickEvent(gold, Buy):");
        FenraNexKonyPlugin.sendCampaignClickEvent("gold", "Buy");
        shadowOf(Looper.getMainLooper()).idle();
        // A campaign that falls due while in-app display is suspended is held, so the printed view
        // count does not rise until resumeInApp.
        FenraNexKonyPlugin.suspendInApp();
        FenraNexKonyPlugin.scheduleCampaign("plain", 1, "user-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("suspendInApp(), scheduleCampaign(plain, 1, user-1), 1 s later: views", queuedEvents().split("campaign_viewed").length - 1);
        FenraNexKonyPlugin.resumeInApp();
        show("resumeInApp(): views", queuedEvents().split("campaign_viewed").length - 1);
        // After dismissing and discarding, the click below is expected to print nothing from
        // either callback.
        FenraNexKonyPlugin.dismissInAppUI();
        FenraNexKonyPlugin.discardInApp();
        System.out.println("dismissInAppUI(), discardInApp(); sendCampaignClickEvent(gold, Buy) on a campaign not shown:");
        FenraNexKonyPlugin.sendCampaignClickEvent("gold", "Buy");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("the sale notification is dismissed (its delete intent):");
        for (StatusBarNotification posted : KonyMain.getAppContext().getSystemService(NotificationManager.class).getActiveNotifications())
            if (posted.getId() == 10343)
                posted.getNotification().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        show("events queued before CallInternalApis", new JSONArray(queuedEvents()).length());
        // The combined sync is expected to empty the queue, so the second count prints zero.
        FenraNexKonyPlugin.CallInternalApis();
        show("events queued after CallInternalApis", new JSONArray(queuedEvents()).length());
    }

    private void location() throws Exception {
        Application application = (Application) KonyMain.getAppContext().getApplicationContext();
        LocationManager locations = application.getSystemService(LocationManager.class);
        // The GPS provider is off and the network provider is on, so only the permission decides
        // the first two results.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        show("isLocationEnabledForApp() without permission", FenraNexKonyPlugin.isLocationEnabledForApp());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        show("isLocationEnabledForApp() with coarse permission, network on", FenraNexKonyPlugin.isLocationEnabledForApp());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        show("isLocationEnabledForApp() with both providers off", FenraNexKonyPlugin.isLocationEnabledForApp());
        System.out.println("checkLocationSettings(false, ok, err) and checkLocationSettings(100, true, ok, err):");
        // Both overloads finish on the library's own thread and report through listeners that run
        // on the main looper.
        FenraNexKonyPlugin.checkLocationSettings(false, printing("ok"), printing("err"));
        FenraNexKonyPlugin.checkLocationSettings(100, true, printing("ok"), printing("err"));
        // Gives the checks about two seconds of wall time, sleeping 50 ms forty times and idling
        // after each sleep so their listeners can print.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
