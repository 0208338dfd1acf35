/*
 * Binds AppInfo rows into a RecyclerView, with substring search, multi-select and a per-row action
 * button whose label comes from saved preferences. setApps installs the list and its kind,
 * setSearchQuery rebuilds filteredApps, and onBindViewHolder reads from whichever list is shown.
 * Every selection key stays an index into apps, reached through indexOf. A long press starts
 * selection mode; later taps toggle rows and report counts to the SelectionListener, and
 * clearSelection ends the mode. Subclasses decide what a row tap and an action-button tap do
 * through onMenuClick and onActionClick.
 */
package com.dorvivia.bravania.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvivia.bravania.app.MyApplication;
import com.droidev.apkextractor.bravania.appshare.R;

import bravania.model.AppInfo;
import app.util.AppUtils;
import app.util.IconCache;

import java.util.ArrayList;

/**
 * Lists AppInfo rows for one list kind (itemType). While a search query is set, rows come from
 * filteredApps; otherwise they come from apps. Selection is kept as a set of positions in apps passed
 * to toggleSelection, so it names the same apps whether or not a filter is applied.
 */
public abstract class BaseAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Source of colors, strings, preferences and the action bar used while binding rows.
     */
    protected MainActivity activity;
    private final IconCache iconCache;
    /**
     * Null until setApps runs; getItemCount, setSearchQuery and onBindViewHolder each check for
     * that before reading it.
     */
    protected ArrayList<AppInfo> apps;
    /**
     * Only read while query is non-empty; after the query is cleared it may still hold the results
     * of an older search.
     */
    protected ArrayList<AppInfo> filteredApps;
    protected boolean selectionMode;
    protected SelectionListener listener;
    /**
     * Only true values are ever stored, because toggleSelection deletes a key instead of storing
     * false, so size() is the number of selected apps.
     */
    protected SparseBooleanArray selectedItems;
    /**
     * Either null or a lowercased, non-empty string.
     */
    protected String query;
    /**
     * Expected to be 0 to 3; it picks the action label in getActionText.
     */
    protected int itemType;
    private final SharedPreferences prefs;

    public BaseAppAdapter(MainActivity activity, RecyclerView recyclerView,
            SelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.filteredApps = new ArrayList<>();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        this.selectedItems = new SparseBooleanArray();
        // The application object must be a MyApplication, or this cast throws ClassCastException.
        iconCache = ((MyApplication) activity.getApplication()).getIconCache();
    }

    /**
     * Called on a row tap outside selection mode, with the row's icon view and the app bound to
     * that row.
     */
    protected abstract void onMenuClick(ImageView icon, AppInfo info);

    /**
     * Called from the action button with the button's current label, and only when that label is
     * non-empty.
     */
    protected abstract void onActionClick(ImageView icon, AppInfo info, String action);

    /**
     * The app leaves filteredApps too, so a deleted row leaves the search results.
     */
    public void removeApp(AppInfo info, boolean updateView) {
        this.apps.remove(info);
        this.filteredApps.remove(info);
        if (updateView)
            notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, so removeApp later changes the caller's list. A query still
     * applied is matched against the new list. Selection mode ends without its own refresh,
     * because notifyDataSetChanged follows.
     */
    public void setApps(ArrayList<AppInfo> apps, int type) {
        itemType = type;
        this.apps = apps;
        if (query != null)
            refreshFilteredApps();
        clearSelection(false);
        notifyDataSetChanged();
    }

    public void setSearchQuery(String query) {
        if (apps == null)
            return;
        // A null or empty query only drops the filter; filteredApps is left as it is because
        // nothing reads it while query is null.
        if (TextUtils.isEmpty(query)) {
            this.query = null;
        } else {
            // Lowercased once here so refreshFilteredApps only lowercases each name; for example
            // "Cam" becomes "cam" and matches an app named "Camera".
            this.query = query.toLowerCase();
            refreshFilteredApps();
        }
        notifyDataSetChanged();
    }

    private String getSystemAppAction() {
        String[] items = AppUtils.getExtendedMenuItems();
        // The stored value is an index into the menu items and defaults to 0, the first item; it
        // must be below the array length or the lookup throws. Each list kind reads its own
        // preference key.
        return items[prefs.getInt(activity.getString(R.string.key_for_system_app), 0)];
    }

    private String getInstalledAppAction() {
        String[] items = AppUtils.getAppMenuItems();
        return items[prefs.getInt(activity.getString(R.string.key_for_installed_app), 0)];
    }

    private String getExtractedAppAction() {
        String[] items = AppUtils.getContextMenuItems();
        return items[prefs.getInt(activity.getString(R.string.key_for_extracted_app), 0)];
    }

    /**
     * Ignored outside selection mode. If the count already equals the number of rows shown, the
     * selection is kept as is. Otherwise every row shown (the search results while a filter is
     * applied) is selected. The listener is told the count either way.
     */
    public void selectAll() {
        if (!selectionMode)
            return;
        ArrayList<AppInfo> shown = TextUtils.isEmpty(query) ? apps : filteredApps;
        if (selectedItems.size() != shown.size()) {
            selectedItems.clear();
            for (AppInfo app : shown) {
                // Keys are positions in apps, not in the shown list: with apps [A, B, C] and a
                // query matching only C, this stores key 2. indexOf returns the first equal
                // element, so equal apps share one key.
                selectedItems.put(apps.indexOf(app), true);
            }
        }
        listener.onSelectionCountChanged(selectedItems.size());
        notifyDataSetChanged();
    }

    private void refreshFilteredApps() {
        filteredApps.clear();
        for (AppInfo app : apps) {
            // Callers only run this with a non-empty query, so in practice an app is kept when its
            // lowercased name contains the query; the null and empty checks would keep every app.
            boolean show = (this.query == null) ||
                    this.query.isEmpty() || app.name.toLowerCase().contains(this.query);
            if (show)
                filteredApps.add(app);
        }
    }

    public ArrayList<AppInfo> getSelectedApps() {
        // SparseBooleanArray keeps its keys in ascending order, so the result follows the order of
        // apps rather than the order the rows were tapped. Each key is read back as an index into
        // apps, so the result only matches the selection while apps keeps the order it had when
        // the keys were set.
        ArrayList<AppInfo> list = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            list.add(apps.get(selectedItems.keyAt(i)));
        }
        return list;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public int getItemCount() {
        // Zero rows before setApps; afterwards the count of whichever list onBindViewHolder will
        // read.
        return apps == null ? 0 : (TextUtils.isEmpty(query) ? apps : filteredApps).size();
    }

    /**
     * Holders are pooled by view type, so with one type per position a holder is only reused for
     * the same position; onCreateViewHolder ignores the type and inflates the same layout every
     * time.
     */
    @Override
    public int getItemViewType(int position) {
        // Every row has its own view type.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (apps == null)
            return;
        // A non-empty query means the row comes from filteredApps and skips the entry animation.
        final boolean isSearchMode = !TextUtils.isEmpty(query);
        final AppViewHolder viewHolder = (AppViewHolder) holder;

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        // getRippleBackground builds a new drawable on each call, so each row gets its own
        // instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            viewHolder.rowView.setBackground(activity.getRippleBackground());
        else
            viewHolder.rowView.setBackgroundDrawable(activity.getRippleBackground());
        viewHolder.nameView.setTextColor(activity.getTextColor());
        viewHolder.sizeView.setTextColor(activity.getSubTextColor());
        viewHolder.ellipsisView.setTextColor(activity.getTextColor());
        viewHolder.versionView.setTextColor(activity.getSubTextColor());
        viewHolder.packageView.setTextColor(activity.getSubTextColor());

        // Rows are animated only while no search filter is active
        if (!isSearchMode)
            viewHolder.itemView.startAnimation(createEntryAnimation());

        // position counts rows in the shown list, which is why the same list choice as
        // getItemCount is made here.
        final AppInfo app = (isSearchMode ? filteredApps : apps).get(position);

        viewHolder.nameView.setText(app.name);
        viewHolder.sizeView.setText("size : "+AppUtils.formatSize(activity, app.size));
        viewHolder.versionView.setText("version : "+app.version);
        viewHolder.packageView.setText(app.packageName);
        Drawable icon = iconCache.get(app.packageName);
        viewHolder.iconView.setImageDrawable(icon);
        // getActionText returns null for an itemType outside 0 to 3, which the button shows as
        // empty text and which the click handler below answers with a toast.
        viewHolder.actionButton.setText(getActionText(app));

        // Selection state is looked up by the app's index in apps, so a row keeps its highlight
        // whether it is reached through the filtered list or the full list.
        if (selectionMode) {
            viewHolder.actionButton.setVisibility(View.GONE);
            viewHolder.rowView.setSelected(selectedItems.get(apps.indexOf(app), false));
        } else {
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            viewHolder.rowView.setSelected(false);
        }

        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is read from the button at click time instead of being recomputed from
                // the preferences.
                CharSequence action = viewHolder.actionButton.getText();
                if (TextUtils.isEmpty(action))
                    Toast.makeText(activity, "Can't perform any action", Toast.LENGTH_SHORT).show();
                else
                    onActionClick(viewHolder.iconView,app, action.toString());
            }
        });

        // Listeners capture the app from this bind; selection keys are its place in apps.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    toggleSelection(apps.indexOf(app), viewHolder.rowView);
                } else {
                    onMenuClick(viewHolder.iconView,app);
                }
            }
        });

        viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press is consumed without effect while selection mode is already on.
                if (selectionMode)
                    return true;
                activity.getSupportActionBar().collapseActionView();
                selectionMode = true;
                activity.updateMenuVisibility();

                // Collapsing the search view drops the filter, so the row is selected by its
                // place in the full list.
                toggleSelection(apps.indexOf(app), viewHolder.rowView);
                // Rebinding every row hides all action buttons and applies the selected highlight
                // now that selectionMode is true.
                notifyDataSetChanged();
                return true;
            }
        });
    }

    /**
     * The row scales from 80% to full size about its center, turns through the last 10 degrees
     * (-350 to -360) and fades in from transparent. AnimationSet(true) makes the three parts share
     * one interpolator.
     */
    private AnimationSet createEntryAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200L);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationSet.addAnimation(scaleAnimation);
        scaleAnimation.setDuration(200L);
        RotateAnimation rotateAnimation = new RotateAnimation(-350, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150L);
        animationSet.addAnimation(rotateAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View rowView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.app_row, viewGroup, false);
        return new AppViewHolder(rowView);
    }

    private String getActionText(AppInfo app) {
        // Type 0 mixes both kinds, so each app takes the system or installed action by its
        // isSystem flag; types 1 and 2 use one action for every row, and type 3 uses the
        // extracted-app action.
        switch (itemType) {
            case 0:

                return app.isSystem ? getSystemAppAction() : getInstalledAppAction();
            case 1:
                return getInstalledAppAction();
            case 2:

                return getSystemAppAction();
            case 3:
                return getExtractedAppAction();
        }
        return null;
    }

    /**
     * rowView may be null, in which case only selectedItems changes and the highlight waits for
     * the next bind. The position must be an index into apps.
     */
    public void toggleSelection(int position, View rowView) {
        if (selectedItems.get(position, false)) {
            if (rowView != null)
                rowView.setSelected(false);
            selectedItems.delete(position);
        } else {
            if (rowView != null)
                rowView.setSelected(true);
            selectedItems.put(position, true);
        }
        // The listener hears the new count on every toggle, on adding and on removing a key alike.
        listener.onSelectionCountChanged(selectedItems.size());
        // Reaching zero tells the listener, but selectionMode stays true here; only clearSelection
        // turns it off.
        if (selectedItems.size() == 0 && listener != null) {
            listener.onSelectionCleared();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Holders that are not AppViewHolder are treated as PlaceholderViewHolder; any other
        // holder type would fail this cast.
        if (holder instanceof AppViewHolder)
            ((AppViewHolder) holder).clearRowAnimation();
        else
            ((PlaceholderViewHolder) holder).clearCardAnimation();
    }

    public void clearSelection(boolean updateView) {
        // Ends selection mode and drops every key; pass false when the caller refreshes the list
        // itself, as setApps does right after.
        selectionMode = false;
        selectedItems.clear();
        if (updateView)
            notifyDataSetChanged();
    }

    /**
     * Holder with an optional card; clearCardAnimation does nothing while cardView is null.
     */
    protected static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        protected PlaceholderViewHolder() {
            super(null);
        }

        public void clearCardAnimation() {
            if (cardView != null)
                cardView.clearAnimation();
        }
    }

    /**
     * Looks up every view of the row once, when the holder is created, so each bind only sets
     * values and listeners.
     */
    protected static class AppViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final CardView cardView;
        private final TextView ellipsisView;
        final RecycledImageView iconView;
        final TextView sizeView, versionView, packageView;
        final TextView nameView;
        final Button actionButton;

        AppViewHolder(View view) {
            super(view);
            rowView = view.findViewById(R.id.layout_row);
            cardView = view.findViewById(R.id.app_row);
            ellipsisView = view.findViewById(R.id.text_ellipsis);
            nameView = view.findViewById(R.id.app_name);
            sizeView = view.findViewById(R.id.apk_size);
            iconView = view.findViewById(R.id.app_icon);
            versionView = view.findViewById(R.id.apk_version);
            packageView = view.findViewById(R.id.apk_package);
            actionButton = view.findViewById(R.id.btn_one_touch_option);
        }

        public void clearRowAnimation() {
            if (cardView != null)
                cardView.clearAnimation();
        }
    }
}
