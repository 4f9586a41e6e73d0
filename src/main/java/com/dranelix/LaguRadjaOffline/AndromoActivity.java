package com.dranelix.LaguRadjaOffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the app's screens: content view, action bar and the hooks a screen fills in.

public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's colour is the theme's colorPrimary. It is handed on once the subclass has built
        // its views; -1 lets the subclass take its foreground colour from the toolbar theme.
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(final int resId) {
        // The activity title is what the action bar shows.
        this.setTitle(resId);
    }

    /**
     * The base adds no items of its own, so the flag the subclass passes changes nothing here.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    // Called when an ad that was held back may load; the ad stand-in never calls it.
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int foregroundColor);

    // Tells whether a screen has a parent to go up to.

    static class ParentResolver {
        /**
         * True when the screen's parent class names (relative to the app's package) hold a class
         * other than the screen itself. The navigation style does not change the answer.
         */
        boolean isReachable(final Activity activity, final String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (final String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!(activity.getPackageName() + "." + name).equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
