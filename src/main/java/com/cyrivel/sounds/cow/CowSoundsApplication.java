package com.cyrivel.sounds.cow;

import android.app.Application;

/**
 * Where the app starts: it keeps the application's context for NetworkUtil and DownloadPolicy,
 * which are called without one.
 */
public class CowSoundsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = this;
    }
}
