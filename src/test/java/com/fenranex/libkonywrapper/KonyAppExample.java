package com.fenranex.libkonywrapper;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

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
        System.out.println(call + " -> " + result);
    }

    /** A JavaScript callback that prints what it gets. */
    private static Function printing(String name) {
        return args -> {
            System.out.println(name + " called with " + Arrays.toString(args));
            return null;
        };
    }

    private static String queuedEvents() {
        return ContextSdk.prefs(KonyMain.getAppContext()).getString("events", "[]");
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(KonyMain.class).setup();
        startAndProfile();
    }

    private void startAndProfile() {
        show("validateIntegration() before start", FenraNexKonyPlugin.validateIntegration());
        FenraNexKonyPlugin.startContext("app-id", "app-key", "api-key", true);
        FenraNexKonyPlugin.startContext("app-id", "app-key", "api-key", false, true);
        FenraNexKonyPlugin.startContext("app-id", "app-key", "api-key", "device-1", "eu", "sdk.example.org",
                new Vector<>(Arrays.asList("cert-1")));
        show("startContext (three overloads), validateIntegration()", FenraNexKonyPlugin.validateIntegration());

        Map<String, String> attr = new HashMap<>();
        attr.put("screen", "home");
        FenraNexKonyPlugin.tagEvent("opened", attr);
        FenraNexKonyPlugin.tagEventObj("bought", "{\"item\":{\"sku\":\"A1\",\"qty\":2},\"tags\":[\"new\",{\"promo\":true}]}");
        FenraNexKonyPlugin.tagEventObj("nothing", "");
        show("events queued on the device", queuedEvents());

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
        show("getInternalId() again", FenraNexKonyPlugin.getInternalId());

        FenraNexKonyPlugin.setUserId(new Vector<>(Arrays.asList("user-1", "user-2")));
        show("setUserId([user-1, user-2]), getUserId()", FenraNexKonyPlugin.getUserId());
        FenraNexKonyPlugin.setUserId(new Vector<>());
        show("setUserId([]), getUserId()", FenraNexKonyPlugin.getUserId());
        User user = new User();
        FenraNexKonyPlugin.setUser(user);
        show("setUser(user), getUser() is that user", FenraNexKonyPlugin.getUser() == user);
    }
}
