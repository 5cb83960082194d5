/* Stand-in for the Android support library (not served by any registry here): only the members the app calls, handing the work on to the framework. */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
