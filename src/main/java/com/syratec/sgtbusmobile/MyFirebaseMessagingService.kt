/*
 * Keeps the Firebase Cloud Messaging token in MainActivity.Companion.wFCMToken and turns each
 * incoming message into a system notification. The token is written in two places: once by an
 * asynchronous instance-id lookup when the service is created, and again whenever onNewToken
 * reports a new one. onMessageReceived reuses one builder held in a field, fills a custom layout
 * with the message's "message" data value and posts the result. A per-instance counter serves as
 * both the badge number and the notification id.
 */
package com.syratec.sgtbusmobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.widget.RemoteViews
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.syratec.sgtbusmobile.MainActivity.Companion.wFCMToken

class MyFirebaseMessagingService : FirebaseMessagingService() {

    lateinit var wAuxView: RemoteViews
    var wContNotifi = 0
    /**
     * A single builder is shared by every message, so settings made for one message carry over to
     * the next; its channel id "default" must match the channel created in onMessageReceived.
     */
    val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, "default")

    override fun onCreate() {

        super.onCreate()

        val wFirebaseInstanceId = FirebaseInstanceId.getInstance()
        // The lookup completes later, and the token is only written when it succeeds; a failure
        // leaves wFCMToken unchanged.
        wFirebaseInstanceId.getInstanceId().addOnSuccessListener( object : OnSuccessListener<InstanceIdResult> {

            override fun onSuccess(instanceIdResult: InstanceIdResult) {

                wFCMToken = instanceIdResult.getToken()

            }

        } )

    }

    override fun onNewToken(token: String?) {

        super.onNewToken(token)

        // The parameter is nullable, so wFCMToken can be set to null here.
        wFCMToken = token

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        val wNotificationIntent = Intent(this, MainActivity::class.java)

        wNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With FLAG_CLEAR_TOP, an existing MainActivity is brought forward and the activities
        // above it are closed; FLAG_ONE_SHOT lets the pending intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, wNotificationIntent, PendingIntent.FLAG_ONE_SHOT)

        notificationBuilder.setSmallIcon(R.drawable.logosoft_trn)
        notificationBuilder.setContentTitle("SGTBus Mobile")
        notificationBuilder.setAutoCancel(true)
        // The pattern starts with a 1000 ms delay and then alternates 1000 ms of vibration with
        // 1000 ms of pause.
        notificationBuilder.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
        notificationBuilder.setLights(Color.RED, 3000, 3000)
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)

        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        wAuxView = RemoteViews(packageName, R.layout.custom_notification)
        // The text comes from the data payload key "message"; a null message or a missing key
        // passes null to the view.
        wAuxView.setTextViewText(R.id.TextoNotificacao, remoteMessage?.getData()?.get("message"))
        wAuxView.setImageViewResource(R.id.ImgNotificacao, R.drawable.escala)
        notificationBuilder.setCustomContentView(wAuxView)
        notificationBuilder.setCustomBigContentView(wAuxView)

        // Each message raises the counter, so the first gets id 1 and the second id 2, and they
        // show as separate notifications rather than replacing each other; the count starts again
        // from 0 in a new service instance.
        wContNotifi++
        notificationBuilder.setNumber(wContNotifi)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later require a channel; the channel is requested again on every
            // message, and asking for an id that already exists does not add a second one.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel("default", "default", importance)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        notificationManager.notify(wContNotifi, notificationBuilder.build())

    }

}
