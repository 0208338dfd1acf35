/*
 * Receives Firebase Cloud Messaging events and acts on two of them. A new token triggers a topic
 * subscription and a registration call to the notification server. Each incoming data message
 * becomes a system notification. Registration sends the stored USER_ID preference along with the
 * token, and TokenCallback writes the id the server returns back to that same key. Each later
 * registration therefore carries the id from the previous successful one.
 */
package com.dorvivia.bravania.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dorvivia.bravania.notification.api.Api
import com.dorvivia.bravania.notification.api.NotificationPayload
import com.dorvivia.bravania.notification.api.NotificationService
import com.dorvivia.bravania.ui.MainActivity
import com.droidev.apkextractor.bravania.appshare.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirebaseService : FirebaseMessagingService() {

    /**
     * Builds the payload with the stored id as message (null on the first registration), a fixed
     * subtitle and the token as title, then sends it asynchronously. Any exception thrown while
     * building or enqueuing is printed and dropped.
     */
    private fun registerUser(token: String, service: NotificationService) {
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            service.postNotification("user", NotificationPayload().apply {
                message = preferences.getString("USER_ID", null)
                setSubtitle("apkExtractor")
                setTitle(token)
            }).enqueue(TokenCallback(preferences = preferences))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showNotification(title: String?, body: String?, link: String?, bitmap: Bitmap?) {
        val intent = Intent(Intent.ACTION_VIEW)
        if (!link.isNullOrBlank()) intent.data = Uri.parse(link)
        // resolveActivity picks the target. If no installed activity can handle the view intent,
        // for example when the link was blank and no data was set, the PendingIntent opens
        // MainActivity instead.
        val pendingIntent = PendingIntent.getActivity(
            this@FirebaseService,
            1111,
            if (intent.resolveActivity(packageManager) != null) intent else Intent(
                this@FirebaseService,
                MainActivity::class.java
            ),
            0
        )

        val notificationManager: NotificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // Truncating the current time in milliseconds to Int gives each notification a fresh id,
        // so a new message appears alongside earlier ones rather than replacing them.
        val notificationId = System.currentTimeMillis().toInt()
        val appName = getString(R.string.app_name)

        // Channels exist only from Android O onward. This id must match the one passed to the
        // builder below, and the channel is created again on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channelId = "channel-01"

            val notificationChannel = NotificationChannel(channelId, appName, importance)
            notificationChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(
            this,
            "channel-01"
        )
        notificationBuilder.apply {
            setSmallIcon(R.mipmap.ic_launcher)
            // A null or empty title falls back to the app name, and a missing body becomes an
            // empty string.
            setContentTitle(if (title.isNullOrEmpty()) getString(R.string.app_name) else title)
            setContentText(if (body.isNullOrEmpty()) "" else body)
            setAutoCancel(true)
            setColor(resources.getColor(R.color.colorAccent))
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setContentIntent(pendingIntent)
        }
        // onMessageReceived passes no bitmap, so its notifications take the BigTextStyle branch,
        // which expands to show the whole body.
        val style = if (bitmap != null) {
            // Style has a member apply(..), so the setters are chained instead of a Kotlin apply block
            NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .setSummaryText(body)
        } else {
            NotificationCompat.BigTextStyle()
                .bigText(body)
        }
        notificationBuilder.setStyle(style)
        val notification = notificationBuilder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Only the data map is read. The title, body and link values, each possibly null, are passed
     * on unchanged, and showNotification supplies the fallbacks.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        Log.e("ApkExtractor", "Data : $data")
        val title = data["title"]
        val body = data["body"]
        val link = data["link"]

        showNotification(title, body, link, null)

    }

    /**
     * Subscription and registration both run on every token refresh, using a service built from
     * the shared Api instance.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("ApkExtractor", "FCM Token received")
        subscribeToTopic()
        val service = Api.get().retrofit.create(NotificationService::class.java)
        registerUser(token, service)
    }

    private fun subscribeToTopic(){
        FirebaseMessaging.getInstance().subscribeToTopic("apkExtractor").addOnCompleteListener(SubscribeListener)
    }

    /**
     * Only logs whether the topic subscription succeeded; it does not retry.
     */
    private object SubscribeListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            var msg = "apkExtractor Subscribed"
            if (!task.isSuccessful) {
                msg = "apkExtractor Not Subscribed"
            }
            Log.d(TAG, msg)
        }

    }

    private class TokenCallback(private val preferences: SharedPreferences): Callback<NotificationPayload>{
        override fun onFailure(call: Call<NotificationPayload>, t: Throwable) {
            // Failures are ignored; the stored user id stays as it was.
        }

        override fun onResponse(
            call: Call<NotificationPayload>,
            response: Response<NotificationPayload>
        ) {
            // On a successful response, the body's message becomes the new USER_ID. A null body
            // stores null under that key.
            if (response.isSuccessful) {
                preferences
                    .edit()
                    .putString("USER_ID", response.body()?.message)
                    .apply()
            }
        }

    }

}
