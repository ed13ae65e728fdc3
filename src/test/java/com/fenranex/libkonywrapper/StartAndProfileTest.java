/*
 * Checks what startContext stores in the SDK prefs, when validateIntegration passes, and that
 * events queue only while tracking is on. It also checks that custom variables keep their boxed
 * types, that the version and internal id stay the same, and how user ids and the User object are
 * kept. Each overload is checked straight after its call, because later calls overwrite the same
 * keys.
 */
package com.fenranex.libkonywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;

import semusi.activitysdk.ContextSdk;
import semusi.model.user.User;

public class StartAndProfileTest extends KonyAppTest {

    @Test
    public void startContextOverloadsStoreKeysAndConfig() {
        // The prefs object is fetched once, and the reads after each call show the latest writes.
        SharedPreferences sdk = ContextSdk.prefs(context);
        FenraNexKonyPlugin.startContext("app1", "key1", "api1", false);
        assertEquals("app1", new ContextSdk(context).getAppId());
        assertEquals("key1", new ContextSdk(context).getAppKey());
        assertEquals("api1", new ContextSdk(context).getApiKey());
        // Both defaults are the opposite of the expected value, so each assertion proves that a
        // value was written.
        assertFalse(sdk.getBoolean("tracking", true));
        assertFalse(sdk.getBoolean("sslPinning", true));

        // The fifth argument turns sslPinning on.
        FenraNexKonyPlugin.startContext("app2", "key2", "api2", true, true);
        assertTrue(sdk.getBoolean("tracking", false));
        assertTrue(sdk.getBoolean("sslPinning", false));

        // This overload stores the certs as a JSON array and region and host as plain strings, and
        // sets sslPinning back to false even though the previous call set it to true.
        FenraNexKonyPlugin.startContext("app3", "key3", "api3", "device", "eu", "sdk.example.org",
                new Vector<>(Arrays.asList("cert-a", "cert-b")));
        assertEquals("app3", new ContextSdk(context).getAppId());
        assertEquals("eu", sdk.getString("region", null));
        assertEquals("sdk.example.org", sdk.getString("host", null));
        assertEquals("[\"cert-a\",\"cert-b\"]", sdk.getString("certs", null));
        assertFalse(sdk.getBoolean("sslPinning", true));
    }

    @Test
    public void validateIntegrationNeedsOneNonBlankKey() {
        assertFalse(FenraNexKonyPlugin.validateIntegration());
        // Keys made only of whitespace count as blank.
        FenraNexKonyPlugin.startContext(" ", "  ", "\t", true);
        assertFalse(FenraNexKonyPlugin.validateIntegration());
        // One non-blank key is enough to pass.
        FenraNexKonyPlugin.startContext("app", " ", " ", true);
        assertTrue(FenraNexKonyPlugin.validateIntegration());
    }

    @Test
    public void eventsAreQueuedWithNestedAttributesWhileTrackingIsAllowed() throws Exception {
        FenraNexKonyPlugin.startContext("app", "key", "api", true);
        Map<String, String> attr = new HashMap<>();
        attr.put("screen", "home");
        FenraNexKonyPlugin.tagEvent("opened", attr);
        FenraNexKonyPlugin.tagEventObj("bought", "{\"item\":{\"sku\":\"A1\",\"tags\":[1,{\"x\":true}]}}");
        // Both an empty string and broken JSON queue nothing, so two events remain.
        FenraNexKonyPlugin.tagEventObj("empty", "");
        FenraNexKonyPlugin.tagEventObj("broken", "{not json");

        assertEquals(2, queuedEvents().length());
        assertEquals("home", queuedEvents().getJSONObject(0).getJSONObject("attr").getString("screen"));
        JSONObject item = queuedEvents().getJSONObject(1).getJSONObject("attr").getJSONObject("item");
        assertEquals("A1", item.getString("sku"));
        assertTrue(item.getJSONArray("tags").getJSONObject(1).getBoolean("x"));

        // Restarting with tracking off stops new events from queuing, while the two already queued
        // stay.
        FenraNexKonyPlugin.startContext("app", "key", "api", false);
        FenraNexKonyPlugin.tagEvent("opened", attr);
        assertEquals(2, queuedEvents().length());
    }

    @Test
    public void customVariablesKeepTheirTypeAndDoublesAreDropped() {
        FenraNexKonyPlugin.setCustomVariable("int", 7);
        FenraNexKonyPlugin.setCustomVariable("string", "gold");
        FenraNexKonyPlugin.setCustomVariable("long", 9000000000L);
        FenraNexKonyPlugin.setCustomVariable("float", 1.5f);
        FenraNexKonyPlugin.setCustomVariable("boolean", true);
        // A double is not kept, and reading it back gives null.
        FenraNexKonyPlugin.setCustomVariable("double", 2.5d);

        assertEquals(7, FenraNexKonyPlugin.getCustomVariable("int"));
        assertEquals("gold", FenraNexKonyPlugin.getCustomVariable("string"));
        // assertEquals on Objects compares boxed types, so this passes only if the value comes
        // back as a Long.
        assertEquals(9000000000L, FenraNexKonyPlugin.getCustomVariable("long"));
        assertEquals(1.5f, FenraNexKonyPlugin.getCustomVariable("float"));
        assertEquals(true, FenraNexKonyPlugin.getCustomVariable("boolean"));
        assertNull(FenraNexKonyPlugin.getCustomVariable("double"));
    }

    @Test
    public void versionAndInternalIdStayTheSame() {
        assertFalse(FenraNexKonyPlugin.getSdkVersion().isEmpty());
        String id = FenraNexKonyPlugin.getInternalId();
        assertEquals(36, id.length());
        // The id stays the same across calls.
        assertEquals(id, FenraNexKonyPlugin.getInternalId());
    }

    @Test
    public void userIdsAndUserAreKept() {
        // With no ids set, the result is the empty string rather than "[]".
        assertEquals("", FenraNexKonyPlugin.getUserId());
        FenraNexKonyPlugin.setUserId(new Vector<>(Arrays.asList("u1", "u2")));
        // An empty vector leaves the earlier list in place, and the list comes back as JSON array
        // text.
        FenraNexKonyPlugin.setUserId(new Vector<>());
        assertEquals("[\"u1\",\"u2\"]", FenraNexKonyPlugin.getUserId());

        User user = new User();
        FenraNexKonyPlugin.setUser(user);
        // getUser returns the very object that was passed in.
        assertSame(user, FenraNexKonyPlugin.getUser());
    }
}
