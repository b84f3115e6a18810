/*
 * Base activity that builds each screen in a fixed order: the subclass sets its layout, the
 * toolbar found in it becomes the action bar, a one-shot layout listener calls onDelayedAdLoad
 * after the first layout pass, and onPostCreate hands the toolbar colours to the subclass.
 * Subclasses switch features on by overriding hooks that default to false or do nothing. Settings
 * opens as a fragment stacked over the content frame, and the back stack listener keeps the
 * screen's own layout hidden while that fragment is present.
 */
package com.NorroTia.PianoSound;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Base of the playlist screens: lays out the subclass's content, sets its toolbar up as the action
 * bar, hands the toolbar colours to the subclass, tells it when the first layout is done, and
 * offers Settings (AndromoPreferencesFragment) from the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener {
    /**
     * Serves as both the fragment tag and the back stack name; lookups by this tag decide whether
     * settings is open.
     */
    private static final String SETTINGS_TAG = "settings";

    /**
     * Stays null unless isToolbarEnabled returns true and the layout has an R.id.toolbar view;
     * onPostCreate reports colours only when it is set.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be in place before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow appears only when the subclass says a parent is reachable;
                    // pressing it reaches onOptionsItemSelected as android.R.id.home.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself first limits onDelayedAdLoad to one call per onCreate;
                        // left registered, it would run again on every later layout pass.
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        onDelayedAdLoad();
                    }
                });
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * The subclass has built its views by now, so the toolbar colours reach them here: the
     * toolbar's background colour and the title colour of its theme (Color.WHITE, which is -1,
     * when there is none).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A settings fragment brought back from saved state causes no back stack change, so
        // visibility is settled here once.
        onBackStackChanged();
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a null background or any other
            // drawable falls back to white.
            int toolbarColor = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : Color.WHITE;
            int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            int titleColor = themeRes != 0
                    ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes))
                    : Color.WHITE;
            // The toolbar colour goes in the hook's first parameter and the title colour in its
            // second.
            onToolbarSwatchReady(toolbarColor, titleColor);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Defaults for the subclass hooks: no toolbar, no up arrow, no parent classes, and no colour
     * or delayed-load handling.
     */
    protected boolean isToolbarEnabled() { return false; }
    protected boolean isParentReachable() { return false; }
    public String[] getParentClassNamesArray() { return new String[0]; }
    protected void onToolbarSwatchReady(int titleColor, int inactiveColor) { }
    public void onDelayedAdLoad() { }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        // The findItem check keeps repeated calls from adding a second Settings item.
        if (showSettings && menu.findItem(R.id.settings) == null) {
            menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            // A second tap while settings is already open adds nothing.
            if (getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG) == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new AndromoPreferencesFragment(), SETTINGS_TAG)
                        .addToBackStack(SETTINGS_TAG)
                        .commit();
            }
            return true;
        }
        // Up simply finishes this activity rather than starting a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The settings fragment lies over the screen's own layout in the content frame: the layout is
     * hidden while the fragment is there.
     */
    @Override
    public void onBackStackChanged() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Child 0 is the layout set by setContentView; replace only swaps fragments, so that
        // layout view stays in the frame.
        View screen = content != null ? content.getChildAt(0) : null;
        if (screen != null) {
            boolean settingsShown = getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG) != null;
            screen.setVisibility(settingsShown ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * String.valueOf turns a null title into the text "null".
     */
    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }
    protected String getActivityTypeForAnalytics() { return ""; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isDetailActivity() { return false; }

    public static class ParentChecker {
        /**
         * True when the activity's parent class names hold an activity of this package other than
         * the activity itself.
         */
        public boolean isReachable(Activity activity, String navStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Null, empty and self entries are skipped; for example {"", X}, with X a declared
                // activity of this package, returns true on X.
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class not declared as an
                    // activity, so the first declared name wins.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this package
                }
            }
            return false;
        }
    }
}
