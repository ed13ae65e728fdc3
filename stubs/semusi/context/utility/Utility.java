// Stand-in for the engagement SDK's logging helper.
package semusi.context.utility;

import android.util.Log;

public class Utility {
    public static void loginfo(String message) {
        Log.i("semusi", message);
    }
}
