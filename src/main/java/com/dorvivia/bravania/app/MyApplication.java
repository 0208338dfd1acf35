package com.dorvivia.bravania.app;

import com.facebook.ads.AudienceNetworkAds;

import androidx.multidex.MultiDexApplication;

import app.util.IconCache;

public class MyApplication extends MultiDexApplication {
    private IconCache iconCache;

    public IconCache getIconCache() {
        return iconCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The icon cache is created once per process here, so getIconCache returns null only before
        // onCreate has run.
        iconCache = IconCache.getInstance(this);
        AudienceNetworkAds.initialize(this);
    }

    public void setupAds() {
    }

    public void setupNetwork() {
    }

}
