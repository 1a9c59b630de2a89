package com.solrovia.eranzadok;

import android.app.Application;

import com.solrovia.eranzadok.entity.PhotographerInfo;
import com.solrovia.eranzadok.entity.UserInfo;
import com.solrovia.eranzadok.utils.MyLog;

public class WZApplication extends Application {
    /**
     * Starts with the English defaults, so screens have texts before anything replaces it;
     * userInfo stays null until a login sets it.
     */
    public static PhotographerInfo photographerInfo = new PhotographerInfo();
    public static UserInfo userInfo;
    /** Read from R.string.server_url at start. */
    public static String serverUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        serverUrl = getString(R.string.server_url);
    }

    // No analytics SDK is served here: screen and event hits are written to the log instead.
    public void handleScreenTrackingAnalytics(String screenName) {
        MyLog.d("Analytics screen: %s", screenName);
    }

    public void handleEventTrackingAnalytics(String category, String action, String label) {
        MyLog.d("Analytics event: %s / %s / %s", category, action, label);
    }
}
