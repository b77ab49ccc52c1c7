/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is sent to the backend as an
 * "android" device registration. Each incoming message becomes a local notification. The title and
 * body come from the notification payload first, then from the data payload, then from fixed
 * defaults. postLocal sits in the companion so other code can post the same kind of notification,
 * and it creates the QA channel on API 26+ before building one.
 */
package com.torvavia.qa.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.torvavia.qa.R
import com.torvavia.qa.data.DeviceReg
import com.torvavia.qa.data.Net
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

const val QA_CHANNEL_ID = "qa"

class FiniteQaMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope for later tokens, and
     * Dispatchers.IO keeps the network call off the callback thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Net must be set up before Net.api is read. runCatching swallows any registration
        // failure, so nothing retries it here.
        Net.ensure(applicationContext)
        scope.launch { runCatching { Net.api.registerDevice(DeviceReg(token, "android")) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"] ?: "FiniteQA"
        // The body falls back through the "body" key and then the "message" data key, and ends at
        // an empty string, so it is never null.
        val body = message.notification?.body ?: message.data["body"] ?: message.data["message"] ?: ""
        postLocal(applicationContext, title, body)
    }

    companion object {
        // show a local notification on the QA channel, creating the channel if needed
        fun postLocal(context: Context, title: String, body: String) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(QA_CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(QA_CHANNEL_ID, "QA alerts", NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "Bug assignments, run reviews and QA updates"
                    }
                )
            }
            val notif = NotificationCompat.Builder(context, QA_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .build()
            // The id is the current millisecond time truncated to Int, so successive notifications
            // normally get distinct ids and do not replace each other.
            nm.notify(System.currentTimeMillis().toInt(), notif)
        }
    }
}
