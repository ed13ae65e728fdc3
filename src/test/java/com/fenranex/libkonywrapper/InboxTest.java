/*
 * Checks the inbox that handleFenraNexNotification fills from pushes marked inbox. Queries filter
 * by a state number, by a list of user ids, and by one custom-data key and value. Setup sets the
 * user to u1 and then receives four pushes: m1 with no uid, m2 for u2 with tier gold, m3 for u1
 * that is silent and has level 5, and m4 with no inbox flag. The counts the tests expect pin down
 * each filter rule.
 */
package com.fenranex.libkonywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.konylabs.vm.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class InboxTest extends KonyAppTest {
    /**
     * An empty vector, as opposed to null, matches messages for every user when no custom-data
     * filter is given.
     */
    private static final Vector<String> ALL = new Vector<>();

    private static Vector<String> users(String... ids) {
        return new Vector<>(Arrays.asList(ids));
    }

    @Before
    public void receiveInboxPushes() {
        // This is set before the pushes arrive; m1 has no uid, yet looking it up for u1 later
        // returns uid u1, so m1 is stored under this user.
        FenraNexKonyPlugin.setUserId(users("u1"));
        FenraNexKonyPlugin.handleFenraNexNotification("{\"cid\":\"m1\",\"title\":\"Hi\",\"inbox\":true}");
        FenraNexKonyPlugin.handleFenraNexNotification("{\"cid\":\"m2\",\"uid\":\"u2\",\"inbox\":true,\"cdata\":{\"tier\":\"gold\"}}");
        FenraNexKonyPlugin.handleFenraNexNotification("{\"cid\":\"m3\",\"uid\":\"u1\",\"inbox\":true,\"sp\":true,\"cdata\":{\"level\":5}}");
        // This push has no inbox flag, so only three messages are ever kept.
        FenraNexKonyPlugin.handleFenraNexNotification("{\"cid\":\"m4\",\"title\":\"Not kept\"}");
    }

    @Test
    public void messagesAreReadByUserAndByCustomData() throws Exception {
        assertEquals(3, FenraNexKonyPlugin.getMessageCount(0, ALL, "", ""));
        // Null key and value act like empty strings; u1 matches m1 and m3, which makes two.
        assertEquals(2, FenraNexKonyPlugin.getMessageCount(1, users("u1"), null, null));
        // A null user list returns nothing when a filter is given.
        assertEquals(0, FenraNexKonyPlugin.getMessageCount(0, null, "tier", "gold"));
        // The value compares without regard to case, so GOLD matches m2's gold once u2 is among
        // the users.
        assertEquals(1, FenraNexKonyPlugin.getMessageCount(0, users("u1", "u2"), "tier", "GOLD"));
        // The number 5 in m3's cdata matches the text "5".
        assertEquals(1, FenraNexKonyPlugin.getMessageCount(0, users("u1"), "level", "5"));
        // An empty user list combined with a custom-data filter matches nothing, unlike the
        // unfiltered query above.
        assertEquals(0, FenraNexKonyPlugin.getMessageCount(0, ALL, "tier", "gold"));

        JSONArray forU2 = new JSONArray(FenraNexKonyPlugin.getInboxMessage(0, users("u2"), "", ""));
        assertEquals(1, forU2.length());
        assertEquals("gold", forU2.getJSONObject(0).getJSONObject("cdata").getString("tier"));
        assertEquals(3, new JSONArray(FenraNexKonyPlugin.getInboxMessage(0, ALL, "", "")).length());
        // When nothing matches, the result is the JSON text "[]" rather than an empty string.
        assertEquals("[]", FenraNexKonyPlugin.getInboxMessage(0, users("u1"), "tier", "gold"));

        assertEquals("Hi", new JSONObject(FenraNexKonyPlugin.getInboxMessageForId("m1", "")).getString("title"));
        assertEquals("u1", new JSONObject(FenraNexKonyPlugin.getInboxMessageForId("m1", "u1")).getString("uid"));
        // m2 belongs to u2, so a lookup for u1 gives the empty string, and an empty id gives the
        // same.
        assertEquals("", FenraNexKonyPlugin.getInboxMessageForId("m2", "u1"));
        assertEquals("", FenraNexKonyPlugin.getInboxMessageForId("", ""));
    }

    @Test
    public void messagesAreMarkedReadAndDeleted() {
        // After m1 goes to state 2 and m2 to state 3, state 1 counts only m3, state 2 counts only
        // m1, and state 0 counts two, so m2 drops out of every query.
        assertTrue(FenraNexKonyPlugin.updatedInboxMessage("m1", 2, ""));
        assertTrue(FenraNexKonyPlugin.updatedInboxMessage("m2", 3, "u2"));
        // Updating a message under a user it does not belong to returns false and changes nothing.
        assertFalse(FenraNexKonyPlugin.updatedInboxMessage("m3", 2, "u2"));
        assertFalse(FenraNexKonyPlugin.updatedInboxMessage("", 2, ""));

        assertEquals(1, FenraNexKonyPlugin.getMessageCount(1, ALL, "", ""));
        assertEquals(1, FenraNexKonyPlugin.getMessageCount(2, ALL, "", ""));
        assertEquals(2, FenraNexKonyPlugin.getMessageCount(0, ALL, "", ""));
    }

    @Test
    public void syncAnswersOnceTheSdkHasKeys() {
        List<Object> answers = new ArrayList<>();
        Function callback = recording(answers);
        // The first call is made before any keys exist; its answer, false, arrives only through
        // the main looper idle.
        FenraNexKonyPlugin.synchronizeInbox(5, callback);
        shadowOf(Looper.getMainLooper()).idle();
        FenraNexKonyPlugin.startContext("app", "key", "api", true);
        // After startContext the second call has not answered yet, because answers still holds one
        // entry; true arrives at the next idle.
        FenraNexKonyPlugin.synchronizeInbox(5, callback);
        assertEquals(1, answers.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), answers);
    }
}
