package com.ralsator.souratalkahfyasserdosari;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: lays out the content, puts up the toolbar as the action bar
 * with Up where the screen has a parent, and hands its colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen is listed among its parent's screens, which Up then returns to. */
    public static class ParentChecker {
        /**
         * True only when the array exists and holds this screen's simple class name.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            // Matched by simple name, so the array must list simple class names, not qualified
            // ones.
            return parents != null && Arrays.asList(parents).contains(activity.getClass().getSimpleName());
        }
    }

    /**
     * Runs before the toolbar lookup in onCreate, so the layout it sets must hold R.id.toolbar for
     * the toolbar to become the action bar.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The screens whose parent this screen's parent is: those the launcher lists. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called once the toolbar's colours are known; -1 for a colour that is not. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /** Called when the ads may load, after the content is up. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Without a toolbar view the theme's own action bar, if any, stays, and
            // getSupportActionBar may be null.
            if (toolbar != null) setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Up shows on detail screens and on screens listed under a parent.
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary),
                (toolbarTheme != 0) ? ThemeAttrs.textColor(ThemeAttrs.themedContext(this, toolbarTheme)) : -1);
        // Ads are asked for only after onCreate has laid out the content and the colours have gone
        // out.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleId);
        else setTitle(titleId);
    }

    /** The menu the screen inflated shows, whatever the screen's own result. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        // True when either the base class or the screen's own result is true.
        return super.onCreateOptionsMenu(menu) || result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen, returning to whatever screen started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
