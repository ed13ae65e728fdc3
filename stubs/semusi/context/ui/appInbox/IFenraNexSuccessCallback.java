// Stand-in for the engagement SDK's inbox sync callback.
package semusi.context.ui.appInbox;

public interface IFenraNexSuccessCallback {
    void callback(boolean success);
}
