package com.ixlerel.dev21822.app842656;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's own layout through {@link #setContentView()},
 * so a screen may look up its views right after super.onCreate. The toolbar, when enabled, becomes
 * the action bar; Up goes back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen can be reached with Up. The app has one style, "material",
     * and every screen can reach its parent in it.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style);
        }
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once after onCreate. A colour of -1 means the screen takes it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called once after onCreate, when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /**
     * The class names of the screens above this one; Up starts the first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not earlier: the screens finish building their views in onCreate.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens end their onCreateOptionsMenu here, after inflating their own menu. Nothing is
     * added.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                String[] parents = getParentClassNamesArray();
                if (parents.length > 0) {
                    Intent intent = new Intent();
                    intent.setClassName(this, parents[0]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
