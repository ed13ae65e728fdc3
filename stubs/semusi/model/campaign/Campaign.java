// Stand-in for the engagement SDK's campaign: the payload it came in.
package semusi.model.campaign;

import org.json.JSONObject;

public class Campaign {
    private final JSONObject payload;

    public Campaign(JSONObject payload) {
        this.payload = payload;
    }

    public JSONObject toJson() {
        return payload;
    }
}
