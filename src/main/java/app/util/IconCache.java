package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.collection.LruCache;

/**
 * Class to keep app icons in cache for optimized performance. An evicted icon is not recycled: a
 * row may still show it, and the system shares its bitmap with other drawables.
 */
public class IconCache extends LruCache<String, Drawable> {

    private final PackageManager packageManager;
    private static IconCache instance;

    private IconCache(int maxSize, Context context) {
        super(maxSize);
        packageManager = context.getPackageManager();
    }

    /**
     * Retrieves an instance of icon loader
     *
     * @param context Context
     * @return An instance of icon loader
     */
    public static IconCache getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            // Sized in KiB at an eighth of the heap limit. A 256 MiB heap gives 262144 KiB, so the
            // limit is 32768.
            int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
            instance = new IconCache(maxMemoryKb / 8, context);
        }
        return instance;
    }

    @Override
    protected Drawable create(String key) {
        try {
            // The key is a package name. Unknown packages yield null.
            return packageManager.getApplicationIcon(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int sizeOf(String key, Drawable value) {
        if (value instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
            if (bitmap == null) return super.sizeOf(key, value);

            // Bitmap sizes are reported in KiB to match the KiB limit given to the constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount() / 1024;
            }
        }
        return super.sizeOf(key, value);
    }
}
