package com.dorvivia.bravania.app;

import com.facebook.ads.AudienceNetworkAds;

import g.l.b;

import app.util.IconCache;

public class MyApplication extends b {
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
