/* Stand-in for the Android support library (not served by any registry here): only the members the app calls, handing the work on to the framework. */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
