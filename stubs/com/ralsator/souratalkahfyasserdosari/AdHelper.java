/* Stand-in for the ad service: a plain stand-in that loads and shows no ad. */
package com.ralsator.souratalkahfyasserdosari;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
