/* Stand-in for the Android support library (not served by any registry here): only the members the app calls, handing the work on to the framework. */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the library, there is no fallback to startService below API 26.
        context.startForegroundService(intent);
    }
}
