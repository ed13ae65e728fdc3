// Stand-in for the engagement SDK's app inbox message: mid, uid, title, body, url, cdata, status, time.
package semusi.context.ui.appInbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FenraNexInboxMessage {
    private final JSONObject json;

    public FenraNexInboxMessage(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    /** The message's cdata as a map, empty when it has none. */
    public Map<String, Object> getCustomData() {
        Map<String, Object> data = new HashMap<>();
        JSONObject cdata = json.optJSONObject("cdata");
        for (Iterator<String> keys = cdata == null ? null : cdata.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, cdata.opt(key));
        }
        return data;
    }
}
