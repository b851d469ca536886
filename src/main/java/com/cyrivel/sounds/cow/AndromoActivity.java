package com.cyrivel.sounds.cow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view before the subclass looks its views up,
 * and refreshes the ads of screens that have them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A value computed once and then kept, for example in a static field. */
    public static class CachedBoolean {
        public boolean computed;
        public boolean value;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean hasAds();

    protected abstract void initContentView();

    protected abstract void setSelectedIndex(int index);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        if (hasAds()) {
            refreshAds();
        }
    }

    /** Subclasses show their ads; the base screen has no ad view of its own. */
    public void refreshAds() {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
