package com.fenranex.libkonywrapper;

/**
 * Receives the custom data of an in-app campaign click from campaignCampsReceiver.
 */
public interface ClickCallback {
    /**
     * Takes the custom data as a string; any parsing is up to the implementation.
     */
    void clickPayload(String payload);
}
