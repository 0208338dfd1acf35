/*
 * Resolves the colors used by themed screens once in onCreate: the primary color from resources,
 * and card, text and sub-text colors picked from three string arrays at a theme index saved in the
 * default shared preferences. Subclasses and adapters read these through the getters and
 * getRippleBackground. The fields hold 0 until onCreate runs, so the getters return 0 before then.
 * applyThemeColors is an empty hook for subclasses.
 */
package com.dorvivia.bravania.ui;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.droidev.apkextractor.bravania.appshare.R;

public class ThemedActivity extends AppCompatActivity {
    private int themeIndex;
    private int cardColor;
    private int subTextColor;
    private int textColor;
    private int primaryColor;

    /**
     * The selected state is added before the empty state set because a StateListDrawable uses the
     * first entry that matches, and an empty set matches every state.
     */
    private StateListDrawable createStateListDrawable(int selectedColor, int defaultColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(defaultColor));
        return stateListDrawable;
    }

    private ColorStateList createColorStateList(int color) {
        // One empty state set matches every state, so the list always yields the single given
        // color.
        return new ColorStateList(new int[][]{new int[0]}, new int[]{color});
    }

    /**
     * Does nothing here; subclasses override it to apply the colors to their own views and call
     * super first.
     */
    public void applyThemeColors() {

    }

    /**
     * Builds a new drawable on every call. On API 21 and above the ripple uses the primary color
     * over a background that shows the primary color when selected and the card color otherwise;
     * with no mask the ripple stays inside that background. Older versions get the same selected
     * and default colors without a ripple.
     */
    public Drawable getRippleBackground() {
        int rippleColor = primaryColor;
        Drawable rippleBackground;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rippleBackground = new RippleDrawable(createColorStateList(rippleColor), createStateListDrawable(rippleColor, cardColor), null);
        } else {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(rippleColor));
            stateListDrawable.addState(new int[]{}, new ColorDrawable(cardColor));
            rippleBackground = stateListDrawable;
        }
        return rippleBackground;
    }

    protected int getCardColor() {
        return cardColor;
    }

    public int getSubTextColor() {
        return subTextColor;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeIndex = prefs.getInt(getString(R.string.key_theme), 0);
        Resources resources = getResources();


        // getColor(int, Theme) exists from API 23; older versions use the one-argument form. A
        // null theme is passed because a plain color resource needs none.
        primaryColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? resources.getColor(R.color.colorPrimary, null) : resources.getColor(R.color.colorPrimary);
        // themeIndex must be a valid index in all three arrays; for example index 1 takes the
        // second entry of color_card, color_text and color_sub_text. Color.parseColor throws
        // IllegalArgumentException if an entry cannot be parsed.
        cardColor = Color.parseColor(resources.getStringArray(R.array.color_card)[themeIndex]);
        textColor = Color.parseColor(resources.getStringArray(R.array.color_text)[themeIndex]);
        subTextColor = Color.parseColor(resources.getStringArray(R.array.color_sub_text)[themeIndex]);
    }
}
