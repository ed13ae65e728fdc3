/*
 * Checks how campaigns that reach the plugin through handlePush are shown, held, resumed,
 * discarded and clicked. Setup starts the context and registers two campaigns: gold, which has a
 * url and custom data, and plain, which has neither. Delayed work runs only when a test idles
 * Robolectric's paused main looper for a set number of seconds. Views are counted in the queued
 * event JSON, and clicks are checked through the callbacks that recording builds.
 */
package com.fenranex.libkonywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.konylabs.vm.Function;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import semusi.activitysdk.ContextSdk;

public class CampaignTest extends KonyAppTest {
    /**
     * Carries a url and a cdata object, and the click test expects the click callback to receive
     * exactly that cdata as JSON text.
     */
    private static final String GOLD = "{\"cid\":\"gold\",\"title\":\"Gold\",\"url\":\"app://gold\",\"cdata\":{\"tier\":\"gold\"}}";
    private static final String PLAIN = "{\"cid\":\"plain\",\"title\":\"Plain\"}";
    private final List<Object> received = new ArrayList<>();
    /**
     * One recorder serves every registration in a test, so received shows all deliveries together
     * in the order they arrived.
     */
    private final Function recording = recording(received);

    @Before
    public void startWithTwoCampaigns() {
        // Tracking is passed as true; StartAndProfileTest shows that with false nothing is queued,
        // and viewedEvents and queuedEvents would then always be empty.
        FenraNexKonyPlugin.startContext("app", "key", "api", true);
        FenraNexKonyPlugin.handlePush(GOLD);
        FenraNexKonyPlugin.handlePush(PLAIN);
    }

    private static void runMainLooperFor(int seconds) {
        // Moves the looper clock forward and runs every task that falls due in that span; a zero
        // span runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int viewedEvents() throws Exception {
        // The limit of -1 keeps trailing empty pieces, so a marker at the very end still counts;
        // for example, "a campaign_viewed b campaign_viewed" splits into three pieces, which gives
        // two views.
        return queuedEvents().toString().split("campaign_viewed", -1).length - 1;
    }

    @Test
    public void anInAppClickWithCustomDataReachesTheClickCallback() throws Exception {
        FenraNexKonyPlugin.sendClickCallback(recording);
        FenraNexKonyPlugin.scheduleCampaign("gold", 0, "u1");
        // The zero-second campaign is shown only after this idle, so the click that follows finds
        // it shown.
        runMainLooperFor(0);
        FenraNexKonyPlugin.sendCampaignClickEvent("gold", "Buy");
        runMainLooperFor(0);
        assertEquals(Collections.singletonList("{\"tier\":\"gold\"}"), received);

        // A click broadcast with no ai_inapp extra must not reach the callback, even though its
        // cdata is not empty.
        Intent noInApp = new Intent(ContextSdk.CAMPAIGN_CLICK).setPackage(context.getPackageName()).putExtra("cdata", "{\"a\":1}");
        context.sendBroadcast(noInApp);
        // This copy has ai_inapp set but an empty cdata, which must also be ignored.
        context.sendBroadcast(new Intent(noInApp).putExtra("ai_inapp", true).putExtra("cdata", ""));
        Robolectric.buildService(FirebaseCustomListener.class).create().get().onMessageReceived(PushTest.remoteMessage(PLAIN));
        // Posts plain as a notification and then fires its delete intent; a dismissed notification
        // must not call the click callback either.
        shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0).deleteIntent.send();
        runMainLooperFor(0);
        assertEquals(1, received.size());

        // Passing null unregisters the callback, so the in-app broadcast below, which has valid
        // cdata, delivers nothing.
        FenraNexKonyPlugin.sendClickCallback(null);
        runMainLooperFor(0);
        context.sendBroadcast(new Intent(noInApp).putExtra("ai_inapp", true));
        runMainLooperFor(0);
        assertEquals(1, received.size());
    }

    @Test
    public void anActionClickHandsTheCampaignToTheActionCallback() throws Exception {
        FenraNexKonyPlugin.addCampaignActionButtonClickCallback(recording);
        FenraNexKonyPlugin.sendCampaignClickEvent("plain", "Later");
        // A cid that handlePush never registered gives no callback, so the count stays at one.
        FenraNexKonyPlugin.sendCampaignClickEvent("unknown", "Later");
        assertEquals(1, received.size());
        // Unlike the click callback, the action callback receives the whole campaign JSON and not
        // just its cdata.
        assertEquals("plain", new JSONObject((String) received.get(0)).getString("cid"));
        // The assertion reads index 0, so neither startContext nor handlePush in setup leaves an
        // event ahead of the click's event, whose attr.text holds the button label.
        assertEquals("Later", queuedEvents().getJSONObject(0).getJSONObject("attr").getString("text"));
    }

    @Test
    public void campaignsAreShownHeldResumedAndDiscarded() throws Exception {
        FenraNexKonyPlugin.sendClickCallback(recording);
        // The delay is in seconds: nothing is viewed after one second, and one view is logged at
        // two.
        FenraNexKonyPlugin.scheduleCampaign("plain", 2, "u1");
        runMainLooperFor(1);
        assertEquals(0, viewedEvents());
        runMainLooperFor(1);
        assertEquals(1, viewedEvents());

        // While in-app display is suspended, a campaign that falls due is held back and no view is
        // logged.
        FenraNexKonyPlugin.suspendInApp();
        FenraNexKonyPlugin.scheduleCampaign("gold", 1, "u1");
        runMainLooperFor(1);
        assertEquals(1, viewedEvents());
        // Resuming shows the held campaign at once, with no looper idle needed, so the view count
        // rises to two.
        FenraNexKonyPlugin.resumeInApp();
        assertEquals(2, viewedEvents());

        // After the in-app UI is dismissed, a click on gold no longer reaches the click callback.
        FenraNexKonyPlugin.dismissInAppUI();
        FenraNexKonyPlugin.sendCampaignClickEvent("gold", "Buy");
        runMainLooperFor(0);
        assertTrue(received.isEmpty());

        FenraNexKonyPlugin.suspendInApp();
        FenraNexKonyPlugin.scheduleCampaign("plain", 0, "u1");
        runMainLooperFor(0);
        // Discarding drops the campaign held since suspendInApp, so resuming afterwards shows
        // nothing and the count stays at two.
        FenraNexKonyPlugin.discardInApp();
        FenraNexKonyPlugin.resumeInApp();
        assertEquals(2, viewedEvents());
    }

    @Test
    public void theCombinedSyncHandsTheEventQueueOver() throws Exception {
        FenraNexKonyPlugin.tagEvent("opened", null);
        // One call must both empty the event queue and record a lastSync time above zero in the
        // SDK prefs.
        FenraNexKonyPlugin.CallInternalApis();
        assertEquals(0, queuedEvents().length());
        assertTrue(ContextSdk.prefs(context).getLong("lastSync", 0) > 0);
    }
}
