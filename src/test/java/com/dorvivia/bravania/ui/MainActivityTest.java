package com.dorvivia.bravania.ui;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvivia.bravania.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startListsInstalledNonSystemApps() throws Exception {
        install("com.example.zeta", "Zeta", "1.0", false, 10);
        install("com.example.alpha", "alpha", "2.0", false, 20);
        install("com.example.core", "Core", "3.0", true, 30);
        MainActivity activity = startMain();
        assertEquals("Installed Apps", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("alpha", "APK Extractor", "Zeta"), rows(activity));
        PackageInfo p = app.getPackageManager().getPackageArchiveInfo(apkFile(new File(storage, "x/A.apk")).getPath(), 0);
        System.out.println("ARCHIVE " + p.packageName + " " + p.applicationInfo.loadLabel(app.getPackageManager()));
    }
}
