// Stand-in for the engagement SDK's start options: the flags libkonywrapper sets.
package semusi.activitysdk;

public class SdkConfig {
    boolean analyticsTrackingAllowed = true;
    boolean sslPinning;

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        analyticsTrackingAllowed = allowed;
    }

    public void setSSLPinning(boolean pinning) {
        sslPinning = pinning;
    }
}
