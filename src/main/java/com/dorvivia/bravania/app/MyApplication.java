package com.dorvivia.bravania.app;

import com.facebook.ads.AudienceNetworkAds;

import androidx.multidex.MultiDexApplication;

import app.util.IconCache;

public class MyApplication extends MultiDexApplication {
    private IconCache appCache;

    public IconCache getAppCache() {
        return appCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The icon cache is created once per process here, so getAppCache returns null only before
        // onCreate has run.
        appCache = IconCache.getInstance(this);
        AudienceNetworkAds.initialize(this);
    }

    public void setupAds() {
    }

    public void setupNetwork() {
    }

}
