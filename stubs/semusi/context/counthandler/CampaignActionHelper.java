// Stand-in for the engagement SDK's holder of the app's campaign action listener.
package semusi.context.counthandler;

import semusi.model.campaign.Campaign;

public class CampaignActionHelper {
    public interface CampaignActionListener {
        void onCampaignAction(Campaign campaign);
    }

    private static final CampaignActionHelper instance = new CampaignActionHelper();
    private CampaignActionListener listener;

    public static CampaignActionHelper getInstance() {
        return instance;
    }

    public void setCampaignActionListener(CampaignActionListener listener) {
        this.listener = listener;
    }

    public CampaignActionListener getCampaignActionListener() {
        return listener;
    }
}
