/*
 * Lets the user browse the file system and send back a chosen folder, or in pick-file mode a file,
 * as the "chosenDir" result extra. onCreate reads the intent extras into the filter flags and
 * start folder, then builds the list, whose first navigateTo fills it. navigateTo is the one place
 * that changes folders: it updates the path label, currentDir, the files list and the adapter
 * together, and clicks, the parent button and folder creation all rely on these staying in step. A
 * folder chosen from the menu is also saved to default shared preferences.
 */
package com.dorvivia.bravania.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.droidev.apkextractor.bravania.appshare.R;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Meant to be started for a result; each exit through returnResult sets RESULT_OK with a path.
 */
public class DirectoryChooserActivity extends ThemedActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private TextView pathView;
	private FolderAdapter adapter;
	/**
	 * Flag to show the hidden files
	 */
	private boolean showHidden = false;
	/**
	 * Flag to show only directories
	 */
	private boolean onlyDirs = false;
	/**
	 * When true, tapping a file returns it at once and the choose/create menu is not shown.
	 */
	private boolean pickFile;
	/**
	 * Holds the current directory
	 */
	private File currentDir;
	/**
	 * Entries of currentDir after filtering, folders first; null when the folder is empty or
	 * unreadable.
	 */
	private ArrayList<File> files;

	/**
	 * Get all files from the give directory
	 * after applying the filters
	 */
	private ArrayList<File> filterFiles(File[] directory) {
		// listFiles gives null for an unreadable folder; both that and an empty folder yield null,
		// which the adapter shows as zero rows.
		if (directory == null || directory.length == 0)
			return null;

		ArrayList<File> contentFiles = new ArrayList<File>();
		ArrayList<File> contentDirs = new ArrayList<File>();
		for (File file : directory) {
			boolean isDir = file.isDirectory();

			// If it is onlyDirs, reject any files
			if (onlyDirs && !isDir) continue;

			// If we are here that means we want to show all files (Visible + Hidden
			// (If showHidden==true))
			if (showHidden) {
				if (isDir)
					contentDirs.add(file);
				else
					contentFiles.add(file);
			} else {
				// Only unhidden files
				if (!file.isHidden()) {
					if (isDir)
						contentDirs.add(file);
					else
						contentFiles.add(file);
				}
			}
		}
		// Sort the files
		Collections.sort(contentDirs);

		if (contentFiles.size() != 0) {
			// File.compareTo compares path names, which here share one parent, so this orders by
			// name; on Android the comparison is case-sensitive.
			Collections.sort(contentFiles);
		}

		// Appending the every content with directories
		// This put directories on top and files on bottom
		contentDirs.addAll(contentFiles);

		// Now return the content
		return contentDirs;
	}

	/**
	 * Reads all the arguments sent by the
	 * calling intent
	 */
	private void readArguments(Bundle config) {
		// Default to the root directory
		currentDir = new File("/");

		// If there are arugments
		if (config != null) {

			String curDir = config.getString("startDir");

			showHidden = config.getBoolean("showHidden", false);
			onlyDirs = config.getBoolean("onlyDirs", false);
			// Flags default to false when absent, so an intent without extras lists visible files
			// and folders and returns a folder.
			pickFile = config.getBoolean("pick_file" , false);

			// If start directory is valid
			if (curDir != null) {
				File folder = new File(curDir);
				// A missing start path or one that is not a directory keeps the root default, so a
				// file path still opens at "/".
				if (folder.isDirectory())
					currentDir = folder;
			}

		}

	}

	private void setupList() {
		ListView list = findViewById(R.id.list);
		list.setTextFilterEnabled(true);
		

		adapter = new FolderAdapter();
		list.setAdapter(adapter);

		list.setOnItemClickListener(this);
		
		// The adapter must be set first, since navigateTo hands the new list straight to it.
		navigateTo(currentDir);
	}

	private void setupViews() {
		pathView = findViewById(R.id.text_dir_path);

		setupList();

	}

	/**
	 * Navigate to the given folder
	 */
	private void navigateTo(File folder) {
		// If the given file is null or if it is NOT a directory
		// don't refresh the list
		if (folder == null || !folder.isDirectory()) return;
		// A null folder or a plain file has already returned above, leaving the label, currentDir
		// and listing as they were.
		showPath(folder);
		currentDir = folder;
		// The field and the adapter get the same list object, so a click position in onItemClick
		// matches the row shown.
		files = filterFiles(folder.listFiles());
		adapter.setFiles(files);
	}

	/**
	 * Callers read the path from the "chosenDir" extra, as onActivityResult here does for a nested
	 * chooser.
	 */
	private void returnResult(String path) {
		Intent data = new Intent();
		data.putExtra("chosenDir", path);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Show the current path in the top
	 */
	private void showPath(File file) {
		if (file == null) return;
		// This text is later used as the parent folder when creating a folder, so it must track
		// currentDir.
		pathView.setText(file.getAbsolutePath());
	}

	/**
	 * Returns true, after a toast, when the folder cannot be read. onCreate still sets up the list
	 * and path view, so the parent folder stays reachable from an empty list.
	 */
	private boolean checkReadable(File currentDir) {
		if (!currentDir.canRead()) {
			Toast.makeText(getApplicationContext(), "Could not read folder contents.", Toast.LENGTH_LONG).show();
			return true;
		} else return false;
	}

	@Override
	public void applyThemeColors() {
		// Called right after setContentView in onCreate, so these views must exist in that layout.
		findViewById(R.id.layout_content).setBackgroundColor(getCardColor());
		findViewById(R.id.layout_folder_back).setBackground(getRippleBackground());
		((TextView) findViewById(R.id.text_parent_folder)).setTextColor(getTextColor());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1111 is handled: the path is saved to
		// preferences and passed on as this activity's own result.
		if (requestCode == 1111 && resultCode == RESULT_OK) {
			String path = (String) data.getExtras().get("chosenDir");
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(getString(R.string.key_preferences_path), path).commit();
			returnResult(path);
		}
	}

	@Override
	public void onClick(View operatedView) {
		// Opens the same create-folder dialog as the menu action; the new folder goes under the
		// path shown in pathView.
		androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle("Create Folder");
		builder.setView(R.layout.dialog_create_folder);
		builder.setPositiveButton("create ", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					EditText nameField = ((Dialog) dialog).findViewById(R.id.edit_text);
					Editable name = nameField.getText();
					CharSequence path = pathView.getText();
					// An empty name does nothing, and the dialog simply closes.
					if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(path)) {
						File folder = new File(path.toString(), name.toString());
						// An existing name gets a toast but is still opened, and navigateTo
						// ignores it if it is a file; only a failed mkdir stops before navigation.
						if ( ! folder.exists()) {
							// mkdir creates a single level, so a name such as "a/b" fails here
							// when "a" does not exist yet.
							if ( ! folder.mkdir()) {
								Toast.makeText(DirectoryChooserActivity.this, R.string.cant_create_dir, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else{
							Toast.makeText(DirectoryChooserActivity.this, R.string.dir_exist, Toast.LENGTH_SHORT).show();
						}                        
						navigateTo(folder);
					}
				}catch (Exception e) {
					Toast.makeText(DirectoryChooserActivity.this, R.string.went_wrong, Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_choose);
		applyThemeColors();
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Arguments must be read before setupViews, which navigates to currentDir.
		readArguments(getIntent().getExtras());
		checkReadable(currentDir);
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(!pickFile)
			getMenuInflater().inflate(R.menu.choose_directory_menu, menu);
		// In pick-file mode there is no choose action, so only tapping a file returns a result.
		return super.onCreateOptionsMenu(menu);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File data = files.get(position);
		// Folders are always entered; a file returns only in pick-file mode, otherwise navigateTo
		// ignores it and the tap does nothing.
		if (pickFile) {
			if ( ! data.isDirectory()) {
				returnResult(data.getAbsolutePath());
				return;
			}
		}
		navigateTo(data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		switch (id) {
        	case R.id.action_choose:
        		String chosenDir = currentDir.getAbsolutePath();
        		// Only a writable folder can be chosen; a read-only one gets the dialog below
        		// instead.
        		if (currentDir.canWrite()) {
        			PreferenceManager.getDefaultSharedPreferences(this).edit()
        					.putString(getString(R.string.key_preferences_path), chosenDir).commit();
        			returnResult(chosenDir);
        		}
        		else {
        			final androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        			builder.setMessage(
        					"Can not select this directory because this directory does not contain write permission." + 
        					"Choose a directory from your internal storage or sd card .");
        			builder.setNegativeButton(android.R.string.cancel,
        					new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}
        			});
        			builder.setPositiveButton(R.string.go_to_internal_storage, new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which) {
        					// Jumps to the primary shared storage root; if that is not a
        					// directory, navigateTo leaves the view unchanged.
        					navigateTo(Environment.getExternalStorageDirectory());
        					dialog.dismiss();
        				}
        			});
        			builder.create().show();
        		}
        		return true;
        	case R.id.action_create_folder:
                // Same dialog as onClick: empty names are ignored, an existing name opens with a
                // toast, and a failed mkdir stops with a toast.
                final androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
                builder.setTitle("Create Folder");
                builder.setView(R.layout.dialog_create_folder);
                builder.setPositiveButton("create ", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                    	try{
	                        EditText nameField = ((Dialog) dialog).findViewById(R.id.edit_text);
	                        Editable name = nameField.getText();
	                        CharSequence path = pathView.getText();
	                        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(path)) {
	                            File folder = new File(path.toString(), name.toString());
	                            if ( ! folder.exists()) {
	                                if ( ! folder.mkdir()) {
	                                    Toast.makeText(DirectoryChooserActivity.this, R.string.cant_create_dir, Toast.LENGTH_SHORT).show();
	                                    return;
	                                }
	                            }
	                            else{
	                            	Toast.makeText(DirectoryChooserActivity.this, R.string.dir_exist, Toast.LENGTH_SHORT).show();
	                            }
	                            navigateTo(folder);
	                        }
                    	}catch (Exception e) {
                    		Toast.makeText(DirectoryChooserActivity.this, R.string.went_wrong, Toast.LENGTH_SHORT).show();
						}
                        
                    }
                });
                builder.show();
        		return true;
        	case android.R.id.home:
        		// Up closes without setResult, so the caller receives RESULT_CANCELED.
        		finish();
        		return true;
        	default:
        		return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the list given by navigateTo as is; it does no filtering or sorting of its own.
	 */
	private class FolderAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private List<File> files;
		FolderAdapter () {
			inflater = getLayoutInflater();
		}

		void setFiles(List<File> files) {
			this.files = files;
			notifyDataSetChanged();
		}

		public int getCount() {
			// A null list, from an empty or unreadable folder, counts as zero rows, so getView is
			// never asked for one.
			return (files == null || files.size() == 0) ? 0 : files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every view below is set on each call, so no values from
			// the old row remain.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.dir_chooser_list_item, parent, false);
			File item = files.get(position);
			int iconRes;
			int count=0;
			try{
				// list() returns null for plain files and unreadable folders, so the caught
				// NullPointerException leaves count at 0; hidden entries are counted too, despite
				// the chooser's filters.
				count = item.list().length;
			}catch (Exception e) {
				e.printStackTrace();
			}
			boolean isDir = item.isDirectory();
			if (isDir) 
				iconRes = R.mipmap.ic_folder_black;
			else 
				iconRes = R.mipmap.ic_file_outline;

			convertView.setBackground(getRippleBackground());
			ImageView image = convertView.findViewById(R.id.image_file_type);
			image.setImageResource(iconRes);
			TextView itemCountView = convertView.findViewById(R.id.text_no_of_items);
			// Folders show the raw entry count, e.g. "12 item"; files show their size from
			// length().
			if(isDir)
				itemCountView.setText(count+" item");
			else
				itemCountView.setText(AppUtils.formatSize(DirectoryChooserActivity.this, item.length()));
			itemCountView.setTextColor(getSubTextColor());
			TextView text = convertView.findViewById(R.id.dir_name);
			text.setText(item.getName());
			text.setTextColor(getTextColor());
			return convertView;
		}
	}

	public void parentDir(View view) {
		// getParentFile is null only at a root such as "/", where a toast replaces navigation.
		File parentFile = currentDir.getParentFile();
		if (parentFile == null) 
			Toast.makeText(this, R.string.u_are_on_root, Toast.LENGTH_SHORT).show();
		else navigateTo(parentFile);
		
	}
}
