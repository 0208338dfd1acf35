/*
 * Builds outgoing intents to send feedback with device details attached, to open an app's store
 * listing through the market URI scheme, and to share a text link to this app. deviceInfo formats
 * build fields as labelled lines, and sendFeedback puts that text in the mail body.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.droidev.apkextractor.bravania.appshare.R;

public class ShareUtils {
    public static void sendFeedback(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // message/rfc822 asks for apps that handle email rather than any text sender.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name).toUpperCase());
        // The three leading newlines leave blank space for the user to type above the device
        // details.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + deviceInfo(context));
        context.startActivity(intent);
    }

    public static String deviceInfo(Context context) {
        // Each field is written as "Label : value" on its own line.
        StringBuilder sb = new StringBuilder();
        sb.append("Sdk : ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\n");
        sb.append("Brand : ");
        sb.append(Build.BRAND);
        sb.append("\n");
        sb.append("Device Name : ");
        sb.append(Build.DEVICE);
        sb.append("\n");
        sb.append("Model : ");
        sb.append(Build.MODEL);
        sb.append("\n");
        sb.append("Product : ");
        sb.append(Build.PRODUCT);
        sb.append("\n");
        return sb.toString();
    }

    private static Uri marketUri(String packageName) {
        // The market scheme is handled by an installed store app, not by a browser.
        return Uri.parse("market://details?id=" + packageName);
    }

    public static void openInPlayStore(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri(packageName)));
    }

    private static String shareText(Context context) {
        return "\nDownload it today from :\nhttp://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static void shareAppLink(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText(context));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name).toUpperCase());
        context.startActivity(intent);
    }
}
