/*
 * Shows a list of apps chosen from a navigation drawer: all, installed or system packages, or
 * extracted APK files. Users can select entries and extract, share or delete them. loadApps starts
 * a background task, and its shared loadCallback passes the finished list to showApps, which
 * switches to the UI thread, sets menu items and hands the list to the adapter. The shared field
 * currentType indexes both navTitles and the drawer menu, and package added or removed broadcasts
 * reload the list for that type. The adapter reports selection changes through
 * onSelectionCountChanged and onSelectionCleared, which switch the action bar between browsing and
 * selection modes.
 */
package com.dorvivia.bravania.ui;

import android.Manifest;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvivia.bravania.app.MyApplication;
import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import androidx.core.view.MenuItemCompat;

import bravania.model.AppInfo;
import bravania.tasks.ApkScanTask;
import bravania.tasks.LoadAppsTask;
import bravania.tasks.ResultCallback;
import bravania.tasks.TaskResult;

import bravania.core.base.util.AppSetup;
import app.util.AppUtils;
import app.util.ShareUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the adapter's SelectionListener and the drawer's item listener, so the list and the
 * drawer both drive menu and title state here.
 */
public class MainActivity extends ThemedActivity implements SelectionListener, NavigationView.OnNavigationItemSelectedListener {
    private SharedPreferences preferences;
    /**
     * Index 0 to 3 into navTitles and the drawer menu; it starts at 1, matching the drawer item
     * checked in onCreate, so the first list loaded is the installed one.
     */
    private int currentType = 1;
    /**
     * Restored in onResume and onSelectionCleared, because selection mode replaces the action-bar
     * title with the selected count.
     */
    private String currentTitle = "Installed Apps";
    /**
     * Read from a string array in onCreate and indexed by currentType, so it needs at least four
     * entries, one per list type.
     */
    private String[] navTitles;
    private NavigationView navigationView;
    /**
     * Null until onCreateOptionsMenu runs; setMenuItemVisible does nothing before then, so a load
     * that finishes earlier leaves the menu untouched.
     */
    private Menu optionsMenu;
    private RecyclerView appList;
    private AppListAdapter adapter;
    private BroadcastReceiver packageRemovedReceiver, packageAddedReceiver;

    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Read from preferences with default 0 in onCreate and again on each resume, and handed to
     * both task builders.
     */
    private int sortType;

    /**
     * Preference key whose boolean turns true once the user taps Review in the exit prompt; after
     * that, back exits without asking.
     */
    private String reviewDoneKey;

    /**
     * Callable from a worker thread through loadCallback, so all view and adapter work is posted
     * to the UI thread.
     */
    public void showApps(final ArrayList<AppInfo> apps, final int type) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e("run", "run: " + apps.size());
                // An empty list hides search and pro, because there is nothing to filter, and the
                // snackbar names the current list, e.g. navTitles[3] followed by " are empty.".
                if (apps.size() == 0) {
                    setMenuItemVisible(R.id.action_search, false);
                    setMenuItemVisible(R.id.action_pro, false);
                    Snackbar.make(findViewById(R.id.root), navTitles[currentType] + " are empty.", Snackbar.LENGTH_LONG).show();
                } else {
                    setMenuItemVisible(R.id.action_search, true);
                    setMenuItemVisible(R.id.action_pro, true);
                }
                adapter.setApps(apps, type);
            }
        });
    }

    /**
     * One callback serves both ApkScanTask and LoadAppsTask; per-item results are ignored and only
     * the complete list is shown.
     */
    private final ResultCallback<AppInfo, Integer> loadCallback = new ResultCallback<AppInfo, Integer>() {
        @Override
        public void onItem(final AppInfo info) {

        }

        @Override
        public void onComplete(final TaskResult<ArrayList<AppInfo>, Integer> result) {
            // A null extra maps to type 0 for the adapter; the result path becomes the action-bar
            // subtitle.
            showApps(result.getData(), result.getExtra() == null ? 0 : result.getExtra());
            getSupportActionBar().setSubtitle(result.getPath());
        }
    };

    /**
     * When AppUtils.shouldShowPrompt is false, bannerAd stays null, and the null is what
     * setupRecyclerView hands to the adapter.
     */
    private void setupBannerAd() {
        if (!AppUtils.shouldShowPrompt(this, preferences))
            return;
        // The container must be a LinearLayout.
        LinearLayout adContainer = findViewById(R.id.banner_ad_container);
        bannerAd = new AdView(this, "YOUR_BANNER_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50);
        // Add the ad view to your activity layout
        adContainer.addView(bannerAd);
        // Request an ad
        bannerAd.loadAd();
    }

    /**
     * Loaded once from onCreate and shown later only from onOptionsItemSelected; every listener
     * callback just logs, except the one on display.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e("FlinkExtractor", "Interstitial ad displayed.");
                // Records each display through AppUtils.delayNextShow with the shared preferences,
                // which shouldShowPrompt also reads.
                AppUtils.delayNextShow(getApplicationContext(), preferences);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("FlinkExtractor", "Interstitial ad dismissed.");

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("FlinkExtractor", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("FlinkExtractor", "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("FlinkExtractor", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("FlinkExtractor", "Interstitial ad impression logged!");
            }
        };

        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(listener)
                        .build());
    }

    /**
     * Only acts when no path is stored (null or empty string). It creates a folder named by
     * R.string.folder_name under the external storage root and stores its absolute path. It runs
     * from onCreate below API 23, or after the storage permission is granted.
     */
    private void ensureStorageFolder() {

        String pathKey = getString(R.string.key_preferences_path);
        String folderPath = preferences.getString(pathKey, null);

        if (TextUtils.isEmpty(folderPath)) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                String folderName = getString(R.string.folder_name);
                File folderPathObj = new File(dir, folderName);

                // exists() is checked first so an existing folder is reused; mkdirs also creates
                // missing parents. commit writes synchronously, so the path is stored before this
                // returns.
                if (folderPathObj.exists() || folderPathObj.mkdirs())
                    preferences.edit()
                            .putString(pathKey, folderPathObj.getAbsolutePath())
                            .commit();
                else {
                    Log.e("FlinkExtractor",
                            "Not created default folder 'FlinkExtractor'");
                }
            }
        }

    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the receiver reads preferences, so
     * preferences must be assigned before this is called.
     */
    private void registerPackageAddedReceiver() {
        packageAddedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads whichever list is currently shown, not one tied to the added package.
                // With automatic extraction on, the added package is extracted as well.
                if (intent != null
                        && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    if (intent.getData() != null) {
                        loadApps(currentType);
                        if (preferences.getBoolean(getString(R.string.key_automatic_extraction), false))
                            extractPackage(intent.getData().getSchemeSpecificPart());
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        intentFilter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, intentFilter);
    }

    /**
     * Builds a one-item list with the shared icon cache so it can reuse the same bulk extraction
     * as the menu action.
     */
    private void extractPackage(String packageName) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        try {
            AppUtils.addPackage(((MyApplication) getApplication()).getIconCache(), getPackageManager(),
                    getPackageManager().getPackageInfo(packageName, 0), apps);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        AppUtils.extractApks(this, apps);
    }

    /**
     * Same registration pattern as the added receiver, but it only reloads the current list and
     * does not filter on package name.
     */
    private void registerPackageRemovedReceiver() {
        packageRemovedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null
                        && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    loadApps(currentType);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, intentFilter);
    }

    /**
     * The adapter takes bannerAd, so setupBannerAd must run before this in onCreate. Passing this
     * as listener routes selection events back to the activity.
     */
    private void setupRecyclerView() {
        appList = findViewById(R.id.app_list);
        appList.setBackgroundColor(Color.LTGRAY);
        adapter = new AppListAdapter(this, bannerAd, appList, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        appList.setLayoutManager(layoutManager);
        appList.setHasFixedSize(true);
        appList.setAdapter(adapter);
    }

    /**
     * Each call builds a new task whose result arrives asynchronously at loadCallback; nothing
     * here waits for it.
     */
    private void loadApps(int type) {
        // Type 3 lists the extracted APK files, the other types list installed packages
        if (type == 3) {
            ApkScanTask.Builder builder = new ApkScanTask.Builder(this);
            builder.setSortMode(sortType);
            builder.setCallback(loadCallback);
            builder.createTask();
        }
        else {
            LoadAppsTask.LoadAppsBuilder builder = new LoadAppsTask.LoadAppsBuilder(this);
            builder.setIconCache(((MyApplication) getApplication()).getIconCache());
            builder.setType(currentType);
            builder.setSortMode(sortType);
            builder.setListener(loadCallback);
            builder.createTask();
        }
    }

    /**
     * Requests both permissions if either one is missing. The answer arrives in
     * onRequestPermissionsResult under request code 121.
     */
    public void requestStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET},
                    121);

        }
    }

    @Override
    public void onSelectionCountChanged(int count) {
        // In selection mode the title is just the count, e.g. "3"; onSelectionCleared puts the
        // list title back.
        getSupportActionBar().setTitle(count + "");
    }

    /**
     * Switches the menu to selection mode. Types 0 to 2 offer extract and share, and type 3 offers
     * delete and share. Any other type leaves those three items as they were.
     */
    public void updateMenuVisibility() {
        setMenuItemVisible(R.id.action_select_all, true);
        setMenuItemVisible(R.id.action_search, false);
        setMenuItemVisible(R.id.action_pro, false);
        if (currentType == 0 || currentType == 1
                || currentType == 2) {
            setMenuItemVisible(R.id.action_extract, true);
            setMenuItemVisible(R.id.action_share, true);
            setMenuItemVisible(R.id.action_delete, false);
        } else if (currentType == 3) {
            setMenuItemVisible(R.id.action_delete, true);
            setMenuItemVisible(R.id.action_share, true);
            setMenuItemVisible(R.id.action_extract, false);
        }
    }

    /**
     * Selection is cleared for every drawer item, so choosing the list already shown still resets
     * selection mode. The action items (share, feedback, review, settings, pro) leave selectedType
     * at -1.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Stays -1 unless another app list was chosen
        int selectedType = -1;

        final int id = menuItem.getItemId();

        onSelectionCleared();

        if (id == R.id.nav_all_apps) {
            if (currentType == 0) {
                // Nothing to do...
            } else {
                currentTitle = navTitles[0];
                getSupportActionBar().setTitle(currentTitle);
                selectedType = 0;
            }
        } else if (id == R.id.nav_installed_apps) {
            if (currentType == 1) {
                // Nothing to do...
            } else {
                currentTitle = navTitles[1];
                getSupportActionBar().setTitle(currentTitle);
                selectedType = 1;
            }
        } else if (id == R.id.nav_system_apps) {
            if (currentType == 2) {
                // Nothing to do...
            } else {
                currentTitle = navTitles[2];
                getSupportActionBar().setTitle(currentTitle);
                selectedType = 2;
            }
        } else if (id == R.id.nav_extracted_apps) {
            if (currentType == 3) {
                // Nothing to do...
            } else {
                currentTitle = navTitles[3];
                getSupportActionBar().setTitle(currentTitle);
                selectedType = 3;
            }
        } else if (id == R.id.nav_share) {
            ShareUtils.shareAppLink(this);
        } else if (id == R.id.nav_feedback) {
            ShareUtils.sendFeedback(this);
        } else if (id == R.id.nav_review) {
            ShareUtils.openInPlayStore(this, getPackageName());
        } else if (id == R.id.nav_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.nav_getpro) {
            showProDialog();
        }

        // From type 1, choosing extracted apps sets selectedType to 3, so currentType becomes 3
        // and loadApps scans for APK files; choosing the current list again skips the reload.
        if (selectedType >= 0 && selectedType != currentType) {
            currentType = selectedType;
            loadApps(currentType);
        }

        // The drawer closes after every item, including the action items.
        DrawerLayout drawer = findViewById(R.id.root);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Undoes updateMenuVisibility: search and pro come back, the four selection actions are hidden
     * and the title returns to navTitles[currentType].
     */
    @Override
    public void onSelectionCleared() {
        adapter.clearSelection(true);
        currentTitle = navTitles[currentType];
        getSupportActionBar().setTitle(currentTitle);
        setMenuItemVisible(R.id.action_search, true);
        setMenuItemVisible(R.id.action_pro, true);
        setMenuItemVisible(R.id.action_select_all, false);
        setMenuItemVisible(R.id.action_extract, false);
        setMenuItemVisible(R.id.action_delete, false);
        setMenuItemVisible(R.id.action_share, false);
    }

    /**
     * Proceed dismisses the dialog and opens a Play Store listing through ShareUtils; Cancel only
     * dismisses it.
     */
    public void showProDialog() {
        AlertDialog.Builder confirmBuilder = AppUtils.createAlertDialogBuilder(this);
        confirmBuilder.setTitle(R.string.get_pro);
        confirmBuilder.setMessage(R.string.dialog_msg);
        confirmBuilder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShareUtils.openInPlayStore(MainActivity.this, "com.flinkapps.apkextractor");
            }
        });
        confirmBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = confirmBuilder.create();

        dialog.show();
    }

    /**
     * findItem is called on the menu inflated from R.menu.main, so the id must belong to that
     * menu.
     */
    public void setMenuItemVisible(int menuItemId, boolean visible) {
        if (optionsMenu != null) {
            optionsMenu.findItem(menuItemId).setVisible(visible);
        }
    }

    /**
     * Back is handled in priority order: close the open drawer, then leave selection mode, then
     * the one-time review prompt, then normal back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.root);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (adapter.isSelectionMode()) {
            onSelectionCleared();
        } else {
            if (!preferences.getBoolean(reviewDoneKey, false)) {
                AlertDialog.Builder confirmBuilder = AppUtils.createAlertDialogBuilder(this);
                confirmBuilder.setTitle("Review");
                confirmBuilder.setMessage("If you enjoy using FlinkExtractor, would you mind taking a moment to rate it? Thanks for your support!");
                confirmBuilder.setPositiveButton("Review", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareUtils.openInPlayStore(MainActivity.this, getPackageName());
                        preferences.edit().putBoolean(reviewDoneKey, true).commit();
                        // MainActivity.super calls the inherited back behaviour directly; calling
                        // onBackPressed here would run this override again and show the prompt
                        // again.
                        MainActivity.super.onBackPressed();
                    }
                });
                // Later leaves the flag unset, so the prompt appears again on the next back press
                // that would exit.
                confirmBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.super.onBackPressed();
                    }
                });

                AlertDialog dialog = confirmBuilder.create();

                dialog.show();
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are needed by the receivers registered next and by later setup steps, so
        // they are loaded first.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        registerPackageAddedReceiver();
        registerPackageRemovedReceiver();
        navTitles = getResources().getStringArray(R.array.apk_type);
        AppSetup.init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runtime permission requests exist from API 23; on older versions the folder is created
        // immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        } else {
            ensureStorageFolder();
        }
        setupBannerAd();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupRecyclerView();

        // Read before the first loadApps so the initial list uses the stored sort mode.
        sortType = preferences.getInt(getString(R.string.key_sort_type), 0);
        loadApps(currentType);

        DrawerLayout drawer = findViewById(R.id.root);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // Drawer item 1 matches the starting currentType of 1; onResume keeps the checked item in
        // step afterwards.
        navigationView.getMenu().getItem(1).setChecked(true);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer background uses the card colour from getCardColor.
        navigationView.setBackgroundColor(getCardColor());

        reviewDoneKey = getString(R.string.key_review_done);

        setupInterstitialAd();

    }

    /**
     * The menu is stored before inflating so setMenuItemVisible can reach it. Search setup is
     * wrapped so a failure only shows a toast, and the menu is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.main, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        try {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus leaves an empty search box, the action view collapses and a null
                    // query clears the adapter's filter.
                    if (!hasFocus) {
                        if (searchView.getQuery().length() < 1) {
                            getSupportActionBar().collapseActionView();
                            if (adapter != null) {
                                adapter.setSearchQuery(null);
                            }
                        }
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false on each keystroke leaves filtering to submit only.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (adapter != null) {
                        // The query is trimmed before filtering, so "  maps " filters on "maps".
                        adapter.setSearchQuery(query.trim());
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases both ads, then unregisters whichever receivers were created in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null)
            bannerAd.destroy();
        if (interstitialAd != null)
            interstitialAd.destroy();
        super.onDestroy();
        if (packageRemovedReceiver != null)
            unregisterReceiver(packageRemovedReceiver);
        if (packageAddedReceiver != null)
            unregisterReceiver(packageAddedReceiver);
    }

    /**
     * Extract, share and delete all act on the adapter's current selection. Each first reloads the
     * banner; an exception there is only printed, so the action still runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_pro:
                showProDialog();
                return true;
            case R.id.action_select_all:
                adapter.selectAll();
                return true;
            case R.id.action_extract:
                try {
                    bannerAd.loadAd();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AppUtils.extractApks(this, adapter.getSelectedApps());
                if (AppUtils.shouldShowPrompt(this, preferences)) {
                    // The interstitial is shown only when shouldShowPrompt allows it and an ad has
                    // finished loading.
                    if(interstitialAd != null && interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                    }
                }
                return true;
            case R.id.action_share:
                try {
                    bannerAd.loadAd();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AppUtils.shareApks(this, adapter.getSelectedApps());
                return true;
            case R.id.action_delete:
                try {
                    bannerAd.loadAd();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The adapter is passed along with the selected apps to AppUtils.deleteApks.
                AppUtils.deleteApks(this, adapter.getSelectedApps(), adapter);
                if (AppUtils.shouldShowPrompt(this, preferences)) {
                    if(interstitialAd != null && interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplicationContext()).setupAds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in requestStoragePermissions; each result and
            // permission name is logged before the check.
            case 121: {
                for (int i : grantResults)
                    Log.e("FlinkExtractor", "Grant results : " + i);
                for (String s : permissions)
                    Log.e("FlinkExtractor", "Permissions : " + s);

                // Only the storage result (the first) counts: internet is always granted. An empty
                // result array, as from a cancelled request, falls through to the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureStorageFolder();
                } else {
                    Toast.makeText(this, "Permission Not granted", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Runs after returning from settings or other screens, so the title and checked drawer item
     * are restored from currentType.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplicationContext()).setupNetwork();
        getSupportActionBar().setTitle(currentTitle);
        // getItem(currentType) requires the drawer menu's first four items to be in type order 0
        // to 3.
        navigationView.getMenu().getItem(currentType).setChecked(true);
        // Read on each resume, so a sort change made in settings applies on the next loadApps.
        sortType = preferences.getInt(getString(R.string.key_sort_type), 0);
    }
}
