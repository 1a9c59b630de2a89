package com.solrovia.eranzadok.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solrovia.eranzadok.WZApplication;

public class BaseActivity extends Activity {
    protected WZApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the app runs with WZApplication as its Application class.
        application = (WZApplication) getApplication();
    }

    public Activity getActivity() {
        return this;
    }

    /** The user is not logged in: the app starts over, closing its screens. */
    public void startOver() {
        // Finishes this activity and the ones below it in the task that share its affinity.
        finishAffinity();
    }

    // The top bar's left and right images call these; a screen that uses one overrides it.
    public void onTopLeftClick(View v) {
    }

    public void onTopRightClick(View v) {
    }
}
