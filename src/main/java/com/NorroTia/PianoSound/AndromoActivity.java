package com.NorroTia.PianoSound;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: to be written (issue 4)
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }
    protected abstract void setContentView();
    protected void setToolbarTitle(int titleResId) { }
    protected boolean isToolbarEnabled() { return false; }
    protected boolean isParentReachable() { return false; }
    public String[] getParentClassNamesArray() { return new String[0]; }
    protected void onToolbarSwatchReady(int titleColor, int inactiveColor) { }
    public void onDelayedAdLoad() { }
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) { return true; }
    protected String getActivityTitleForAnalytics() { return ""; }
    protected String getActivityTypeForAnalytics() { return ""; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isDetailActivity() { return false; }

    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navStyle) { return false; }
    }
}
