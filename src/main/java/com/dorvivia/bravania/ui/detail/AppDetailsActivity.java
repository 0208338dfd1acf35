/*
 * Shows the details of one app passed in the launching intent: a header with name and icon, fields
 * read from PackageManager, an action section chosen by the item type, and an optional banner ad.
 * onCreate must run setupToolbar first, because it reads the intent into app and assigns appBar
 * and toolbarTitle, which the offset listener and the first fade need. As the app bar collapses,
 * onOffsetChanged turns the scroll offset into a fraction and fades the large title out and the
 * toolbar title in at set points. performAction runs the run, delete, extract or share action for
 * the button view it receives, always on a one-element list holding app.
 */
package com.dorvivia.bravania.ui.detail;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.dorvivia.bravania.ui.ThemedActivity;
import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import bravania.model.AppInfo;
import app.util.AppUtils;
import app.util.IconCache;

import java.util.ArrayList;

public class AppDetailsActivity extends ThemedActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Same 0 to 3 list kinds as the list adapter; it chooses which action section is visible.
     */
    private int itemType;
    /**
     * Starts false to match the instant fade to invisible that onCreate applies to toolbarTitle.
     */
    private boolean toolbarTitleVisible = false;
    /**
     * Starts true because the large title is visible in the expanded app bar.
     */
    private boolean largeTitleVisible = true;
    private LinearLayout largeTitleLayout;
    private TextView toolbarTitle;
    private AppBarLayout appBar;
    private AppInfo app;
    /**
     * Null when loadBannerAd returns early.
     */
    private AdView adView;

    private void loadBannerAd() {

        // No ad is added when AppUtils.shouldShowPrompt returns false.
        if (!AppUtils.shouldShowPrompt(this, PreferenceManager.getDefaultSharedPreferences(this)))
            return;
        LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
        adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The banner is added at full width to the bottom layout and loaded at once.
        bottomLayout.addView(adView, layoutParams);
        adView.loadAd();
    }

    private void applyItemType(int type) {
        // itemType is set before updateSectionVisibility, which reads it to choose the visible
        // section.
        itemType = type;
        populateDetails(app);
        updateSectionVisibility();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The built-in title is emptied because the custom toolbarTitle and large title views show
        // the name.
        actionBar.setTitle("");
        toolbarTitle = findViewById(R.id.toolbar_title);
        largeTitleLayout = findViewById(R.id.layolut_large_title);
        appBar = findViewById(R.id.appbar);
        Intent intent = getIntent();
        // The launching intent must carry this app extra; everything below reads fields of app.
        app = intent.getParcelableExtra("com.flinkapps.apkextractor.app");
        TextView largeTitleView = findViewById(R.id.text_large_title);
        largeTitleView.setText(app.name);
        toolbarTitle.setText(app.name);
        ImageView appIcon = findViewById(R.id.app_icon);
        appIcon.setImageDrawable(IconCache.getInstance(this).get(app.packageName));
        // A missing item type defaults to 0, the mixed list where the section depends on
        // app.isSystem.
        applyItemType(intent.getIntExtra("com.flinkapps.apkextractor.itemtype", 0));
    }

    private void populateDetails(AppInfo app) {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            // The flags ask PackageManager to fill the component and permission arrays read
            // further down; without them those arrays come back null.
            packageInfo = packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS
                    | PackageManager.GET_INSTRUMENTATION);
        } catch (Exception e) {
            // getPackageInfo throws NameNotFoundException when the package is not installed; that
            // failure is turned into a null result.
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo == null) {
            // On failure the user sees a snackbar and every detail view keeps its layout text.
            Snackbar.make(findViewById(R.id.root), R.string.pkg_info_not_found, Snackbar.LENGTH_LONG).show();
            return;
        }
        TextView sizeView = findViewById(R.id.text_size);
        sizeView.setText(AppUtils.formatSize(this, app.size));
        TextView versionCodeView = findViewById(R.id.text_version_code);
        // The number is turned into a String first, because setText with an int would be taken as
        // a string resource id.
        versionCodeView.setText(packageInfo.versionCode + "");
        TextView versionNameView = findViewById(R.id.text_version_name);
        versionNameView.setText(packageInfo.versionName);
        TextView installedTimeView = findViewById(R.id.text_installed_on);
        installedTimeView.setText(AppUtils.formatDate(packageInfo.firstInstallTime));
        TextView updatedTimeView = findViewById(R.id.text_updated_on);
        updatedTimeView.setText(AppUtils.formatDate(packageInfo.lastUpdateTime));
        TextView packageNameView = findViewById(R.id.text_package_name);
        packageNameView.setText(app.packageName);
        TextView backUpAgentView = findViewById(R.id.text_backup_agent_name);
        // An empty or missing backup agent name shows as "Not available".
        backUpAgentView.setText(TextUtils.isEmpty(packageInfo.applicationInfo.backupAgentName) ? "Not available" : packageInfo.applicationInfo.backupAgentName);
        TextView mainClassNameView = findViewById(R.id.text_main_class);
        mainClassNameView.setText(getMainClassName(app));
        TextView dataPathView = findViewById(R.id.text_data_path);
        dataPathView.setText(packageInfo.applicationInfo.dataDir);
        TextView nativeLibPathView = findViewById(R.id.text_native_lib_path);
        nativeLibPathView.setText(packageInfo.applicationInfo.nativeLibraryDir);
        TextView sharedLibPathView = findViewById(R.id.text_shared_lib_path);
        sharedLibPathView.setText(formatSharedLibraries(packageInfo));
        TextView sourcePathView = findViewById(R.id.text_source_path);
        sourcePathView.setText(packageInfo.applicationInfo.sourceDir);
        TextView permissionView = findViewById(R.id.text_permission);
        permissionView.setText(formatPermissions(packageInfo));
        // Each of these two sections is filled inside its own try block, so an exception while
        // filling one still lets the other and the later sections be filled.
        try {
            TextView activityView = findViewById(R.id.text_activity);
            activityView.setText(formatActivities(packageInfo.activities));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            TextView receiverView = findViewById(R.id.text_broadcast_receiver);
            // Receivers are also ActivityInfo entries, so the same formatter serves both lists.
            receiverView.setText(formatActivities(packageInfo.receivers));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TextView serviceView = findViewById(R.id.text_service);
        serviceView.setText(formatServices(packageInfo.services));
        TextView providerView = findViewById(R.id.text_content_provider);
        providerView.setText(formatProviders(packageInfo.providers));
        TextView featureView = findViewById(R.id.text_feature);
        featureView.setText(formatFeatures(packageInfo));
        TextView instrumentationView = findViewById(R.id.text_instrumentation);
        instrumentationView.setText(formatInstrumentations(packageInfo.instrumentation));
    }

    /**
     * A null array and an empty array both give "Not available". Names are joined one per line and
     * trim removes the trailing newline, so activities a.Main and a.Settings become
     * "a.Main\na.Settings".
     */
    private String formatActivities(ActivityInfo[] activities) {
        if (activities == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (ActivityInfo info : activities) {
            builder.append(info.name + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    /**
     * Same null, empty and one-name-per-line handling as formatActivities, for content providers.
     */
    private String formatProviders(ProviderInfo[] providers) {
        if (providers == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (ProviderInfo info : providers) {
            builder.append(info.name + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    /**
     * Lists the names of the hardware and software features the package requests, one per line.
     */
    private String formatFeatures(PackageInfo packageInfo) {
        FeatureInfo[] features = packageInfo.reqFeatures;
        if (features == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (FeatureInfo info : features) {
            builder.append(info.name + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    /**
     * Same handling as the other formatters, for instrumentation entries.
     */
    private String formatInstrumentations(InstrumentationInfo[] instrumentations) {
        if (instrumentations == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (InstrumentationInfo info : instrumentations) {
            builder.append(info.name + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    private String getMainClassName(AppInfo app) {
        PackageManager pm = getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        Intent runIntent = pm.getLaunchIntentForPackage(app.packageName);
        if (runIntent == null)
            return "Not available";
        ComponentName componentName = runIntent.getComponent();
        if (componentName == null)
            return "Not available";
        // The result is the class of the activity the launcher would start.
        return componentName.getClassName();
    }

    private String formatPermissions(PackageInfo packageInfo) {
        // packageInfo.permissions holds the permissions the package defines, not those it
        // requests.
        PermissionInfo[] permissionInfos = packageInfo.permissions;
        if (permissionInfos == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (PermissionInfo info : permissionInfos) {
            // Each entry is shown in its toString form rather than by its name alone.
            builder.append(info.toString() + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    /**
     * Same null, empty and one-name-per-line handling, for services.
     */
    private String formatServices(ServiceInfo[] services) {
        if (services == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (ServiceInfo info : services) {
            builder.append(info.name + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    private String formatSharedLibraries(PackageInfo packageInfo) {
        // sharedLibraryFiles is null when the app uses no shared libraries, which shows as "Not
        // available".
        String[] list = packageInfo.applicationInfo.sharedLibraryFiles;
        if (list == null)
            return "Not available";
        StringBuilder builder = new StringBuilder();
        for (String str : list) {
            builder.append(str + "\n");
        }
        if (!TextUtils.isEmpty(builder))
            return builder.toString().trim();
        else
            return "Not available";
    }

    private void updateLargeTitleVisibility(float offsetFraction) {
        // The flag makes the fade run only when the fraction crosses 0.3: moving from 0.2 to 0.5
        // fades the title out once, and a further move to 0.6 does nothing.
        if (offsetFraction >= 0.3f) {
            if (largeTitleVisible) {
                fadeView(largeTitleLayout, 200, View.INVISIBLE);
                largeTitleVisible = false;
            }
        } else if (!largeTitleVisible) {
            fadeView(largeTitleLayout, 200, View.VISIBLE);
            largeTitleVisible = true;
        }
    }

    private void updateToolbarTitleVisibility(float offsetFraction) {
        // The toolbar title appears only at 0.9 and above, so between 0.3 and 0.9 neither title is
        // shown.
        if (offsetFraction >= 0.9f) {
            if (!toolbarTitleVisible) {
                fadeView(toolbarTitle, 200, View.VISIBLE);
                toolbarTitleVisible = true;
            }
        } else if (toolbarTitleVisible) {
            fadeView(toolbarTitle, 200, View.INVISIBLE);
            toolbarTitleVisible = false;
        }
    }

    private void updateSectionVisibility() {
        LinearLayout systemAppLayout = findViewById(R.id.layout_system_app);
        LinearLayout installedAppLayout = findViewById(R.id.layout_installed_app);
        LinearLayout extractAppLayout = findViewById(R.id.layout_extract_app);
        // Type 0 picks the system or installed section by app.isSystem, 1 shows the installed
        // section, 2 the system section and 3 the extract section; any other value leaves the
        // sections as the layout inflated them.
        switch (itemType) {
            case 0:
                if (app.isSystem) {

                    systemAppLayout.setVisibility(View.VISIBLE);
                    installedAppLayout.setVisibility(View.GONE);
                    extractAppLayout.setVisibility(View.GONE);
                } else {

                    systemAppLayout.setVisibility(View.GONE);
                    installedAppLayout.setVisibility(View.VISIBLE);
                    extractAppLayout.setVisibility(View.GONE);
                }
                break;
            case 1:

                systemAppLayout.setVisibility(View.GONE);
                installedAppLayout.setVisibility(View.VISIBLE);
                extractAppLayout.setVisibility(View.GONE);
                break;
            case 2:

                systemAppLayout.setVisibility(View.VISIBLE);
                installedAppLayout.setVisibility(View.GONE);
                extractAppLayout.setVisibility(View.GONE);
                break;
            case 3:

                systemAppLayout.setVisibility(View.GONE);
                installedAppLayout.setVisibility(View.GONE);
                extractAppLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Recurses only into LinearLayout children, so text inside other view groups keeps its color.
     * Buttons are TextViews and are tinted too.
     */
    private void tintTextViews(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof LinearLayout) {
                tintTextViews((LinearLayout) view);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(getSubTextColor());
            }
        }
    }

    /**
     * Only the animation direction depends on visibility; the view's visibility property never
     * changes. setFillAfter keeps the final alpha, so a faded-out view stays transparent until the
     * next fade, and a zero duration applies the end state at once.
     */
    private static void fadeView(View view, long duration, int visibility) {
        Animation animation;
        if (visibility == View.VISIBLE) {
            animation = new AlphaAnimation(0, 1);
        } else {
            animation = new AlphaAnimation(1, 0);
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();
        NestedScrollView scrollView = findViewById(R.id.nested_scroll_view);
        scrollView.setBackgroundColor(getCardColor());
        // The scroll view's first child must be a LinearLayout, or this cast throws.
        LinearLayout parentLayout = (LinearLayout) scrollView.getChildAt(0);
        tintTextViews(parentLayout);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        final int maxScroll = appBarLayout.getTotalScrollRange();
        // verticalOffset runs from 0 when expanded to minus the scroll range when collapsed, so an
        // offset of -150 with a range of 300 gives 0.5. A range of 0 makes the division 0/0, which
        // is NaN, and every comparison against NaN is false, so the large title shows and the
        // toolbar title stays hidden.
        final float offsetFraction = (float) Math.abs(verticalOffset) / maxScroll;

        updateLargeTitleVisibility(offsetFraction);
        updateToolbarTitleVisibility(offsetFraction);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_details);
        setupToolbar();
        appBar.addOnOffsetChangedListener(this);
        // A zero-length fade hides the toolbar title from the start, matching toolbarTitleVisible
        // being false.
        fadeView(toolbarTitle, 0, View.INVISIBLE);
        // Runs after setContentView so the views it tints exist.
        applyThemeColors();

        loadBannerAd();
    }

    @Override
    protected void onDestroy() {
        // adView is null when no banner was added.
        if (adView != null)
            adView.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishes while running any shared-element return transition, instead of a plain
            // finish.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void performAction(View view) {
        // A fresh ad request is made on each action; the try block keeps a failure here, including
        // adView being null when no banner was added, from stopping the action below.
        try {
            adView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (view.getId()) {
            case R.id.btn_run:
                AppUtils.runApp(this, app);
                break;
            case R.id.btn_delete_app: {
                // The AppUtils actions take lists, so the one app is wrapped in a one-element
                // list.
                ArrayList<AppInfo> list = new ArrayList<>();
                list.add(app);
                AppUtils.deleteApks(this, list, null);
                break;
            }
            case R.id.btn_extract: {
                ArrayList<AppInfo> list = new ArrayList<>();
                list.add(app);
                AppUtils.extractApks(this, list);
                break;
            }
            case R.id.btn_share: {
                ArrayList<AppInfo> list = new ArrayList<>();
                list.add(app);
                AppUtils.shareApks(this, list);
                break;
            }
        }
    }
}
