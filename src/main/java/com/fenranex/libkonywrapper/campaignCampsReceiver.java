/*
 * Handles broadcasts from notification intents: when the extras set ai_inapp and carry non-empty
 * cdata, that string goes to the statically held ClickCallback. The callback is registered by
 * constructing a receiver with it. Because the field is static, an instance the system creates
 * with the no-argument constructor still uses the last callback registered.
 */
package com.fenranex.libkonywrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class campaignCampsReceiver extends BroadcastReceiver {
    public static ClickCallback clickCallback = null;
    public campaignCampsReceiver(ClickCallback callback) {
        clickCallback = callback;
    }

    public campaignCampsReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null extras bundle throws inside sendCallback, where it is caught and printed.
            sendCallback(intent.getExtras(), context);


        } catch (Exception e) {
        }
    }

    public void sendCallback(Bundle extra, Context context) {
        try {

            extra.getString("tap");
            extra.getString("url");
            String cdata = extra.getString("cdata");
            boolean aiInApp = extra.getBoolean("ai_inapp");


            {
                if (aiInApp && cdata != null && cdata.length() > 0) {
                    if(clickCallback!=null) {
                        clickCallback.clickPayload(cdata);
                        System.out.println("CampaignRec : clickCallback " + cdata);
                    }else{
                        System.out.println("callback is null");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
