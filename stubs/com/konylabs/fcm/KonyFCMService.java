// Stand-in for the Kony host's push service: hands Firebase messages and tokens on as the host does.
package com.konylabs.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.konylabs.android.KonyMain;

import java.util.HashMap;
import java.util.Map;

public class KonyFCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showPushMessageNotification(this, new HashMap<>(remoteMessage.getData()));
    }

    /** Kept for the host's registration with its push server. */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("KonyFCMService", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    public void showPushMessageNotification(Context context, Map<String, String> message) {
    }

    protected PendingIntent createNotificationPendingIntent(Context context, Map<String, String> message, int notificationId) {
        return PendingIntent.getActivity(context, notificationId, messageIntent(context, message),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent createNotificationPendingIntentForAction(Context context, Map<String, String> message,
            String actionId, int notificationId) {
        Intent intent = messageIntent(context, message).setAction(actionId).putExtra("actionId", actionId);
        return PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent messageIntent(Context context, Map<String, String> message) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("push-msg-keys", message.keySet().toArray(new String[0]));
        bundle.putStringArray("push-msg-values", message.values().toArray(new String[0]));
        return new Intent().putExtra("push-notification-msg", bundle)
                .setClassName(context.getPackageName(), KonyMain.getMainActivityClassName())
                .setPackage(context.getPackageName());
    }
}
