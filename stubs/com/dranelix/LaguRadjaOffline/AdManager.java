// Stand-in for the ad network, which is not rebuilt: it loads no ad and leaves the ad layout empty.

package com.dranelix.LaguRadjaOffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
