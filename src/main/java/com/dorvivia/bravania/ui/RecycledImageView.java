/*
 * Draws like a normal ImageView, except that it draws nothing when its drawable wraps a bitmap
 * that has already been recycled.
 */
package com.dorvivia.bravania.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for cached icons. A bitmap that has been recycled elsewhere is not drawn.
 */
public class RecycledImageView extends ImageView {

    /**
     * Views inflated from XML are built through this two-argument constructor.
     */
    public RecycledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Drawing a recycled bitmap throws, so returning leaves the view blank instead.
            if (bitmap != null && bitmap.isRecycled())
                return;
        }
        super.onDraw(canvas);
    }
}
