package com.vallanor.violininstrumental;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays out the screen, titles the action bar, colours the
 * bars from the theme and leads Home back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag computed once and kept, for values that cannot change while the process lives. */
    public static class FeatureFlag {
        public boolean initialized;
        public boolean value;
    }

    protected abstract boolean hasBackActivity();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract void setContentLayout();

    protected abstract String getActivityType();

    /** baseColor colours the screen's own bars; toolbarColor its controls, -1 meaning the theme's. */
    protected abstract void setBarColors(int baseColor, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(hasBackActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's bars take the action bar's colour.
        setBarColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /** Loads the screen's ads again; the screen adds its own. */
    public void refreshAds() {
    }

    /** The options every screen shares: none beyond the screen's own, which stay shown. */
    protected boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent back = ActivityUtils.getBackActivityIntent(this);
            if (back != null) {
                back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(back);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
