/*
 * Turns action labels picked for an app row into app operations. Action buttons and the
 * bottom-sheet menu both call performAction, which maps the label to an id and then calls an
 * AppUtils helper or opens AppDetailsActivity. Which menu the sheet shows depends on the itemType
 * field inherited from BaseAppAdapter and on whether the app is disabled or a system app. Delete
 * and extract first reload the banner passed in by the activity, when there is one.
 */
package com.dorvivia.bravania.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.dorvivia.bravania.ui.detail.AppDetailsActivity;
import com.droidev.apkextractor.bravania.appshare.R;
import com.facebook.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import bravania.model.AppInfo;

import java.util.ArrayList;

public class AppListAdapter
extends
BaseAppAdapter
{
	/**
	 * Banner owned by the hosting activity; may be null, so every use is guarded.
	 */
	private AdView adView;
	
	AppListAdapter(MainActivity activity, AdView adView, RecyclerView recyclerView, 
	SelectionListener listener)
	{
		super(activity, recyclerView, listener);
		this.adView = adView;
	}
	
	/**
	 * Selects the menu for the list type. Type 0 picks by whether the app is a system app, and
	 * types 1 to 3 use fixed lists. Disabled apps get an empty list and any other itemType null.
	 */
	private String[] getOptions(AppInfo info)
	{
		if(info.disabled)
			return new String[0];
		switch(itemType)
		{
			case 0:
				if(info.isSystem)
					return AppUtils.getExtendedMenuItems();
				return AppUtils.getAppMenuItems();
			case 1:
				return AppUtils.getAppMenuItems();
			case 2:
				return AppUtils.getExtendedMenuItems();
			case 3:
				return AppUtils.getContextMenuItems();
		}
		return null;
	}
	
	private void performAction(ImageView view, AppInfo appInfo, String action)
	{
		// Two-stage dispatch: the label becomes an id, then the id picks the action. An unknown
		// label gets -1 and matches no case below, so nothing happens; e.g. "Share App" becomes 4
		// and calls shareApks with a one-element list.
		int id;
			switch(action)
			{
				case "App Info":
					id=0;
					break;
				case "Run App":
					id=1;
					break;
				case "Details":
					id=2;
					break;
				case "Delete App":
					id=3;
					break;
				case "Share App":
					id=4;
					break;
				case "Extract App":
					id=5;
					break;
				default:
					id=-1;
			}
		
		switch(id)
		{
			case 0:
				AppUtils.showAppDetails(activity, appInfo);
				break;
			case 1:
				AppUtils.runApp(activity, appInfo);
				break;
			case 2:
				Intent intent = new Intent(activity, AppDetailsActivity.class);
			intent.putExtra("com.flinkapps.apkextractor.app", appInfo);
			intent.putExtra("com.flinkapps.apkextractor.itemtype", itemType);
			// Shared element transition on the app icon
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// "image" is the transition name; the tapped icon animates into the view with the
				// same name on the details screen.
				androidx.core.app.ActivityOptionsCompat options = 
				androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "image");
				activity.startActivity(intent, options.toBundle());
			}
			else
				activity.startActivity(intent);
				break;
			case 3:
				// adView is null when MainActivity skipped the banner.
				if (adView != null)
					adView.loadAd();
				// The AppUtils helpers take lists, so the single app is wrapped; this variable
				// stays in scope for the later cases, which assign a fresh list.
				ArrayList<AppInfo> list = new ArrayList<>();
				list.add(appInfo);
				AppUtils.deleteApks(activity, list, this);
				break;
			case 4:
				list = new ArrayList<>();
				list.add(appInfo);
				AppUtils.shareApks(activity, list);
				break;
			case 5:
				if (adView != null)
					adView.loadAd();
				list = new ArrayList<>();
				list.add(appInfo);
				AppUtils.extractApks(activity, list);
				break;
		}
	}
	
	@Override
	protected void onActionClick(ImageView imageView, AppInfo appInfo, 
	String action)
	{
		// Action buttons pass their label straight through, with no menu step.
		performAction(imageView, appInfo, action);
	}

	@Override
	protected void onMenuClick(final ImageView imageView, 
	final AppInfo appInfo)
	{
		final BottomSheetDialog dialog = 
		AppUtils.createBottomSheet(activity);
		
		final LayoutInflater inflater = (LayoutInflater) 
		activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ListView optionList = 
		(ListView) inflater.inflate(R.layout.bottom_sheet_option, null);
		
		// Fetched once and captured by the listener, so a clicked position indexes the same array
		// the sheet shows.
		final String[] options = getOptions(appInfo);
		
		optionList.setAdapter(new ArrayAdapter<>(activity, 
		android.R.layout.simple_list_item_1, options));
		dialog.setContentView(optionList);
		dialog.setTitle("Select Action");
		dialog.show();
		
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id)
			{
				// Runs the action before dismissing the sheet.
				performAction(imageView, appInfo, options[position]);
				dialog.dismiss();
			}
				
		});
	}
}
