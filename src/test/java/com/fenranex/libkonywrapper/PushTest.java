/*
 * Checks FCM push handling, where the SDK's payload travels under the "message" data key. It
 * covers recognising payloads, the notifications FirebaseCustomListener posts with their content,
 * delete and action intents, the tracking events queued, opening a push's url, and forwarding new
 * tokens to Kony's service. PUSH carries three actions, and FOREIGN has no cid.
 */
package com.fenranex.libkonywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends KonyAppTest {
    static final String PUSH = "{\"cid\":\"c1\",\"title\":\"Sale\",\"body\":\"20% off\",\"url\":\"app://sale\","
            + "\"actions\":[{\"act\":\"dl\",\"text\":\"Open\"},{\"act\":\"rly\",\"text\":\"Reply\"},{\"act\":\"share\",\"text\":\"Share\"}]}";
    /**
     * With no cid this is not treated as the SDK's payload, so it is neither posted nor tracked.
     */
    static final String FOREIGN = "{\"title\":\"Other\"}";

    static RemoteMessage remoteMessage(String payload) {
        // CampaignTest also builds its messages here, so both suites send payloads through the
        // same data key.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", payload).build();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private FirebaseCustomListener service() {
        // Each call builds a new service, so a test may end up using several instances.
        return Robolectric.buildService(FirebaseCustomListener.class).create().get();
    }

    @Test
    public void recognisesTheSdksPayloadsAndSilentOnes() {
        assertTrue(FenraNexKonyPlugin.isFenraNexNotification(PUSH));
        assertTrue(FenraNexKonyPlugin.isFenraNexNotification(remoteMessage(PUSH)));
        assertFalse(FenraNexKonyPlugin.isFenraNexNotification(FOREIGN));
        // A payload that is not JSON returns false rather than throwing.
        assertFalse(FenraNexKonyPlugin.isFenraNexNotification(remoteMessage("not json")));

        assertTrue(FenraNexKonyPlugin.isSilentPush("{\"cid\":\"c2\",\"sp\":true}"));
        assertFalse(FenraNexKonyPlugin.isSilentPush(PUSH));
        // sp has to be boolean true, so 1 does not count, and sp without a cid is not silent
        // either.
        assertFalse(FenraNexKonyPlugin.isSilentPush("{\"cid\":\"c2\",\"sp\":1}"));
        assertFalse(FenraNexKonyPlugin.isSilentPush("{\"sp\":true}"));
    }

    @Test
    public void aDeliveredMessageIsShownWithItsIntents() throws Exception {
        service().onMessageReceived(remoteMessage(PUSH));
        // Neither the silent push nor the foreign one posts a notification, which leaves just one.
        service().onMessageReceived(remoteMessage("{\"cid\":\"c2\",\"title\":\"Quiet\",\"sp\":true}"));
        service().onMessageReceived(remoteMessage(FOREIGN));

        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off", shown.extras.getString(Notification.EXTRA_TEXT));
        // Of the three actions only two become buttons, and Reply stays in second place.
        assertEquals(2, shown.actions.length);
        assertEquals("Reply", shown.actions[1].title);
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(com.konylabs.android.KonyMain.class.getName(), click.getComponent().getClassName());
        Intent delete = shadowOf(shown.deleteIntent).getSavedIntent();
        assertEquals(campaignCampsReceiver.class.getName(), delete.getComponent().getClassName());
        // The delete intent carries a boolean extra d set to true.
        assertTrue(delete.getBooleanExtra("d", false));

        // Both overloads post, and each changed cid makes a separate notification, for three in
        // all.
        FenraNexKonyPlugin.handleFenraNexNotification(remoteMessage(PUSH.replace("c1", "c3")));
        FenraNexKonyPlugin.handleFenraNexNotification(PUSH.replace("c1", "c4"));
        assertEquals(3, notifications().size());
    }

    @Test
    public void actionIntentsKeepTheirPlacesAndIdsCycle() throws Exception {
        FirebaseCustomListener service = service();
        // The list has one entry per action, in the payload's order, and share gets a null entry
        // so that every position still lines up.
        ArrayList<PendingIntent> intents = service.createNotificationPendingIntentsFromMap(service,
                Collections.singletonMap("message", PUSH), 7);
        assertEquals(3, intents.size());
        assertEquals("dl", shadowOf(intents.get(0)).getSavedIntent().getStringExtra("actionId"));
        assertEquals("rly", shadowOf(intents.get(1)).getSavedIntent().getStringExtra("actionId"));
        assertNull(intents.get(2));
        // A message that cannot be parsed gives an empty list.
        assertTrue(service.createNotificationPendingIntentsFromMap(service, Collections.singletonMap("message", "x"), 7).isEmpty());

        // After the counter is set to 100, one posted message leaves it at 1.
        FirebaseCustomListener.saveIntPreferences("pushMsgNotificationId", 100, context);
        service.onMessageReceived(remoteMessage("{\"cid\":\"c5\",\"title\":\"Web\",\"url\":\"https://example.org/a\"}"));
        assertEquals(1, FirebaseCustomListener.loadIntSavedPreferences("pushMsgNotificationId", context));
        Notification shown = notifications().get(0);
        // This push has no actions and an https url; it gets no delete intent, and its content
        // intent carries the url as data.
        assertNull(shown.deleteIntent);
        assertEquals("https://example.org/a", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void pushTrackingQueuesEventsForTheSdksPayloads() throws Exception {
        FenraNexKonyPlugin.pushNotificationReceived(remoteMessage(PUSH));
        FenraNexKonyPlugin.pushNotificationViewed(remoteMessage(PUSH));
        // Received, viewed and the two clicks each queue one event, while FOREIGN queues none,
        // which makes four.
        FenraNexKonyPlugin.pushNotificationClicked(Collections.singletonMap("message", PUSH));
        FenraNexKonyPlugin.pushNotificationClicked(PUSH);
        FenraNexKonyPlugin.pushNotificationClicked(FOREIGN);

        assertEquals(4, queuedEvents().length());
        assertEquals("push_viewed", queuedEvents().getJSONObject(1).getString("name"));
        // Index 3 is the click passed as a string, and its attr carries the push's cid.
        assertEquals("c1", queuedEvents().getJSONObject(3).getJSONObject("attr").getString("cid"));
    }

    @Test
    public void aClickOpensTheUrlAndHandlePushGivesTheCampaign() throws Exception {
        FenraNexKonyPlugin.handleClickOnPush(PUSH);
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("app://sale", opened.getDataString());

        assertEquals("c1", new JSONObject(FenraNexKonyPlugin.handlePush(PUSH)).getString("cid"));
        // A payload that is not recognised gives the empty string rather than null.
        assertEquals("", FenraNexKonyPlugin.handlePush(FOREIGN));
    }

    @Test
    public void aNewTokenReachesKonysService() {
        service().onNewToken("tok-1");
        // The token lands in Kony's own prefs file under the key "token".
        assertEquals("tok-1", context.getSharedPreferences("KonyFCMService", Context.MODE_PRIVATE).getString("token", null));
    }
}
