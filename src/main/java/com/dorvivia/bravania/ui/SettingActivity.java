/*
 * Settings screen backed by the default SharedPreferences. onCreate finds the row views, colours
 * them, may add a banner, then loadSettings writes each stored value into its summary text.
 * Tapping a row opens a chooser dialog or the directory picker; each choice is committed to
 * preferences and shown in the summary, and a theme change recreates the activity. Theme, sort and
 * one-touch action settings are stored as positions into string arrays, so each stored int must
 * stay a valid index of its array. findViews must run before applyThemeColors and
 * setClickListeners, which use the fields it sets.
 */
package com.dorvivia.bravania.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;

import app.util.AppUtils;

import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;

public class SettingActivity extends ThemedActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Stays null when shouldShowPrompt declined the banner; onDestroy checks for this.
	 */
	private AdView adView;
	private TextView savedPathView, sortTypeView, installedAppView, extractedAppView,
			 systemAppView, themeView;
	/**
	 * Preference keys read from string resources in loadSettings; the dialog callbacks write under
	 * them.
	 */
	private String savedPath, sortTypeKey, installedAppKey, extractedAppKey, systemAppKey,
			themeKey;
	/**
	 * Display arrays indexed by the stored int; e.g. a stored theme of 1 shows themes[1].
	 */
	private String[] themes, sortTypes;
	private SwitchCompat autoExtractSwitch;
	/**
	 * Assigned in onCreate before loadBannerAd and loadSettings, which both read it.
	 */
	private SharedPreferences preferences;
	private View themeLayout, automaticExtractLayout, savedPathLayout, sortLayout, installedAppLayout,
			extractedAppLayout, systemAppLayout;

	/**
	 * Adds the banner only when AppUtils.shouldShowPrompt allows it. The banner is pinned to the
	 * bottom of layout_content, and the first child of that layout is taken to be the ScrollView,
	 * which is then anchored above the banner.
	 */
	private void loadBannerAd() {
		if (!AppUtils.shouldShowPrompt(this, preferences))
			return;
		RelativeLayout layout = findViewById(R.id.layout_content);
		ScrollView view = (ScrollView) layout.getChildAt(0);
		adView = new AdView(this, "FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		// The ABOVE rule below refers to the banner by this id, so it must be set before that rule
		// is added.
		adView.setId(R.id.view_apk_set);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(adView, params);

		// Keep the scrolling content above the banner
		params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.ABOVE, R.id.view_apk_set);
		view.setLayoutParams(params);
		// Initiate a request to load an ad
		adView.loadAd();
	}

	/**
	 * @return The saved path, or empty string if external storage is not writable
	 */
	private String getSavePath() {
		String state = Environment.getExternalStorageState();

		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File file = Environment.getExternalStorageDirectory();

			if (file == null || !file.canWrite()) {
				return "";
			}
		} else {
			return "";
		}
		// Local variable that hides the field; both read the default preferences.
		SharedPreferences preferences = null;
		try {
			preferences = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
			String directory = preferences.getString(getString(R.string.key_preferences_path), null);
			// When no path is stored, folder_name under the external storage root is created and
			// its absolute path is saved. Later calls then return the stored value.
			if (TextUtils.isEmpty(directory)) {
				File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.folder_name));
				if (!file.exists()) {
					file.mkdir();
				}
				directory = file.getAbsolutePath();
				// commit() writes synchronously, so the picker and onActivityResult find the
				// stored path.
				preferences.edit().putString(getString(R.string.key_preferences_path), directory).commit();
				return directory;
			} else {
				return directory;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private void findViews() {
		themeLayout = findViewById(R.id.layout_theme);
		automaticExtractLayout = findViewById(R.id.layout_automatic_extract);
		savedPathLayout = findViewById(R.id.layout_saved_path);
		sortLayout = findViewById(R.id.layout_sort);
		installedAppLayout = findViewById(R.id.layout_for_installed_app);
		extractedAppLayout = findViewById(R.id.layout_for_extracted_app);
		systemAppLayout = findViewById(R.id.layout_for_system_app);
	}

	private void setClickListeners() {
		themeLayout.setOnClickListener(this);
		automaticExtractLayout.setOnClickListener(this);
		savedPathLayout.setOnClickListener(this);
		sortLayout.setOnClickListener(this);
		installedAppLayout.setOnClickListener(this);
		extractedAppLayout.setOnClickListener(this);
		systemAppLayout.setOnClickListener(this);
	}

	/**
	 * Each summary shows array[storedIndex], with 0 (the first entry) as the default. The arrays
	 * used here are the same ones the matching dialogs in onClick offer.
	 */
	private void loadSettings() {
		autoExtractSwitch = findViewById(R.id.switch_extract);
		autoExtractSwitch.setChecked(preferences.getBoolean(getString(R.string.key_automatic_extraction), false));
		// Attached after setChecked so that loading the stored value does not fire
		// onCheckedChanged and write it back.
		autoExtractSwitch.setOnCheckedChangeListener(this);
		savedPathView = findViewById(R.id.text_saved_path);

		// Also stores a default path when none exists and storage is writable.
		savedPath = getSavePath();
		Log.e("onCreate", "onCreate: " + savedPath);
		savedPathView.setText(savedPath);

		final Resources resources = getResources();

		themeView = findViewById(R.id.text_theme);
		themeKey = getString(R.string.key_theme);
		themes = resources.getStringArray(R.array.themes);
		themeView.setText(themes[preferences.getInt(themeKey, 0)]);

		sortTypeView = findViewById(R.id.text_sort_type);
		sortTypeKey = getString(R.string.key_sort_type);
		sortTypes = resources.getStringArray(R.array.sort_type);
		sortTypeView.setText(sortTypes[preferences.getInt(sortTypeKey, 0)]);

		installedAppView = findViewById(R.id.text_for_installed_app);
		installedAppKey = getString(R.string.key_for_installed_app);
		// Indexes getAppMenuItems, the same list the "For Installed Apps" dialog offers.
		installedAppView.setText(AppUtils.getAppMenuItems()[preferences.getInt(installedAppKey, 0)]);

		extractedAppView = findViewById(R.id.text_for_extracted_app);
		extractedAppKey = getString(R.string.key_for_extracted_app);
		extractedAppView.setText(AppUtils.getContextMenuItems()[preferences.getInt(extractedAppKey, 0)]);

		systemAppView = findViewById(R.id.text_for_system_app);
		systemAppKey = getString(R.string.key_for_system_app);
		systemAppView.setText(AppUtils.getExtendedMenuItems()[preferences.getInt(systemAppKey, 0)]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Must be set before loadBannerAd and loadSettings, which read it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Fills the layout fields that applyThemeColors and setClickListeners dereference.
		findViews();
		applyThemeColors();
		loadBannerAd();

		// Initialize the toolbar
		setSupportActionBar(findViewById(R.id.toolbar));
		// The toolbar was set on the line above, so the action bar is present.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setClickListeners();
		loadSettings();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 111 is the request code used for DirectoryChooserActivity. resultCode is not checked:
		// the text is re-read from preferences and falls back to savedPath when no path is stored.
		case 111:
			savedPathView.setText(preferences.getString(getString(R.string.key_preferences_path), savedPath));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Null when the banner was skipped.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Goes up to the declared parent activity, then lets the default back handling run.
		NavUtils.navigateUpFromSameTask(this);
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Handles direct taps on the switch; the row click writes through onClick instead.
		preferences.edit().putBoolean(getString(R.string.key_automatic_extraction), isChecked).commit();
	}

	@Override
	public void applyThemeColors() {
		// Every row is taken to be a LinearLayout whose child 0 is the title and child 1 the
		// summary. The auto-extract row nests these in an inner LinearLayout, handled separately
		// below.
		findViewById(R.id.layout_content).setBackgroundColor(getCardColor());
		themeLayout.setBackground(getRippleBackground());
		automaticExtractLayout.setBackground(getRippleBackground());
		savedPathLayout.setBackground(getRippleBackground());
		sortLayout.setBackground(getRippleBackground());
		installedAppLayout.setBackground(getRippleBackground());
		extractedAppLayout.setBackground(getRippleBackground());
		systemAppLayout.setBackground(getRippleBackground());
		findViewById(R.id.heading_one_touch_option).setBackgroundColor(getCardColor());

		((TextView) ((LinearLayout) themeLayout).getChildAt(0)).setTextColor(getTextColor());
		((TextView) ((LinearLayout) themeLayout).getChildAt(1)).setTextColor(getSubTextColor());

		// The auto-extract row wraps its two texts in an inner LinearLayout next to the switch.
		LinearLayout layout = (LinearLayout) ((LinearLayout) automaticExtractLayout).getChildAt(0);
		((TextView) layout.getChildAt(0)).setTextColor(getTextColor());
		((TextView) layout.getChildAt(1)).setTextColor(getSubTextColor());

		((TextView) ((LinearLayout) savedPathLayout).getChildAt(0)).setTextColor(getTextColor());
		((TextView) ((LinearLayout) savedPathLayout).getChildAt(1)).setTextColor(getSubTextColor());

		((TextView) ((LinearLayout) sortLayout).getChildAt(0)).setTextColor(getTextColor());
		((TextView) ((LinearLayout) sortLayout).getChildAt(1)).setTextColor(getSubTextColor());

		((TextView) ((LinearLayout) installedAppLayout).getChildAt(0)).setTextColor(getTextColor());
		((TextView) ((LinearLayout) installedAppLayout).getChildAt(1)).setTextColor(getSubTextColor());

		((TextView) ((LinearLayout) extractedAppLayout).getChildAt(0)).setTextColor(getTextColor());
		((TextView) ((LinearLayout) extractedAppLayout).getChildAt(1)).setTextColor(getSubTextColor());

		((TextView) ((LinearLayout) systemAppLayout).getChildAt(0)).setTextColor(getTextColor());
		((TextView) ((LinearLayout) systemAppLayout).getChildAt(1)).setTextColor(getSubTextColor());
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped row layout.
		switch (v.getId()) {
		case R.id.layout_automatic_extract:
			// toggle() also fires onCheckedChanged, so the same value is committed twice.
			autoExtractSwitch.toggle();
			preferences.edit().putBoolean(getString(R.string.key_automatic_extraction), autoExtractSwitch.isChecked())
					.commit();
			Log.e("onCheckedChanged", "onCheckedChanged");
			break;
		case R.id.layout_theme:
			androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(SettingActivity.this);
			builder.setTitle("Themes");
			builder.setItems(R.array.themes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// Choosing the current theme again does nothing. Otherwise the index is stored
					// and recreate() rebuilds the activity, whose onCreate reloads all stored
					// values.
					if (preferences.getInt(themeKey, 0) != which) {
						preferences.edit().putInt(themeKey, which).commit();
						themeView.setText(themes[which]);
						recreate();
					}
				}
			});
			androidx.appcompat.app.AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.layout_for_extracted_app:
			builder = AppUtils.createAlertDialogBuilder(SettingActivity.this);
			builder.setTitle("For Extracted Apps");
			builder.setItems(AppUtils.getContextMenuItems(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// which is a position in getContextMenuItems, the same array loadSettings
					// indexes with this key.
					preferences.edit().putInt(extractedAppKey, which).commit();
					extractedAppView.setText(AppUtils.getContextMenuItems()[which]);
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.layout_for_installed_app:
			builder = AppUtils.createAlertDialogBuilder(SettingActivity.this);
			builder.setTitle("For Installed Apps");
			builder.setItems(AppUtils.getAppMenuItems(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					preferences.edit().putInt(installedAppKey, which).commit();
					installedAppView.setText(AppUtils.getAppMenuItems()[which]);
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.layout_for_system_app:
			builder = AppUtils.createAlertDialogBuilder(SettingActivity.this);
			builder.setTitle("For System Apps");
			builder.setItems(AppUtils.getExtendedMenuItems(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					preferences.edit().putInt(systemAppKey, which).commit();
					systemAppView.setText(AppUtils.getExtendedMenuItems()[which]);
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		case R.id.layout_saved_path:
			Intent intent = new Intent(this, DirectoryChooserActivity.class);
			// The picker starts at the stored path, or gets null when none is stored.
			intent.putExtra("startDir",
					PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).getString(getString(R.string.key_preferences_path), null));
			// The request code matched in onActivityResult.
			startActivityForResult(intent, 111);
			break;
		case R.id.layout_sort:
			builder = AppUtils.createAlertDialogBuilder(SettingActivity.this);
			builder.setTitle("Sort Type");
			builder.setItems(R.array.sort_type, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// which is a position in R.array.sort_type, the array loaded into sortTypes.
					preferences.edit().putInt(sortTypeKey, which).commit();
					sortTypeView.setText(sortTypes[which]);
				}
			});
			dialog = builder.create();
			dialog.show();
			break;
		}
	}
}
