package gov.bd.rp_ops

import I2.RingtoneStarter
import B.NotificationChannels
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.support.v4.media.session.l_2
import androidx.core.app.NotificationCompat
import com.dexterous.flutterlocalnotifications.b_2
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// <p>
// <h2>{@code FirebaseMessageService}</h2>
//     - Firebase Cloud Messaging (FCM) service implementation
//     - Handles incoming FCM messages, token logging, and notification display
//     - Extends {@link FirebaseMessagingService} for FCM integration
// <p>
// <p>
// <ul><strong>Message Handling</strong>
//     - Handles SOS call notifications with high-priority full-screen intents
//     - Wakes device from sleep for emergency calls
//     - Starts ringtone service for call notifications
//     - Displays regular notifications for non-call messages
//  </ul>
// </p>
// <br>
// <ul><strong>Features</strong>
//     - FCM token logging
//     - SOS call notification handling with full-screen intents
//     - Device wake capability for incoming calls
//     - Notification channel management
//     - Ringtone service integration
//     - Message data forwarded as extras to MainActivity
//     </ul>
// <p>
// <p>
// <ul><strong>Components</strong>
//     - {@link FirebaseMessagingService} for FCM communication
//     - NotificationManager for display
//     - PowerManager for device wake
//     - RingtoneService for audio playback
//     </ul>
// </p>
@Suppress("DEPRECATION")
class FirebaseMessageService : FirebaseMessagingService() {
	companion object {
		const val DEFAULT_ID = 0
	}

	override fun onNewToken(token: String) {
		println("FirebaseMessageService: New token: $token")
	}

	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		println("FirebaseMessageService: onMessageReceived")

		// Messages without a "type" key get null here and fall through to the plain notification
		// branch.
		val type = remoteMessage.data["type"]
		if (type == "sos_call") {
			println("FirebaseMessageService: Handling SOS call")

			// Wake the device
			try {
				val powerManager = getSystemService(POWER_SERVICE) as PowerManager
				val wakeLock = powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
					"RP-OPS::FirebaseWakeLock"
				)
				// The 10-minute timeout only caps the lock. The posted release normally drops it
				// after 30 seconds.
				wakeLock.acquire(600000L) // 10 minutes
				// Release after a delay
				android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
					// Releasing a lock that is no longer held throws, so it checks first.
					if (wakeLock.isHeld) wakeLock.release()
				}, 30000L) // Release after 30 seconds
			} catch (e: Exception) {
				println("Error waking device: ${e.message}")
			}

			// On Android O and later, the channel created below must have this id, or the
			// notification is not shown.
			val channelId = "sos_channel"
			l_2.x0(this)

			val notificationBuilder = NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(remoteMessage.notification?.title ?: "SOS Alert")
				.setContentText(remoteMessage.notification?.body ?: "Emergency assistance required!")
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(NotificationCompat.CATEGORY_CALL)
				.setAutoCancel(false)
				.setOngoing(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

			// Full Screen Intent for Heads-up / Full Screen Activity
			val fullScreenIntent = Intent(this, MainActivity::class.java).apply {
				putExtra("notification_launch", true)
				putExtra("sos_call", true)
				action = "sos_call_action"
				flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
				// Add all data
				for ((k, v) in remoteMessage.data) {
					// Payload keys are written after the fixed extras, so a payload key named
					// "sos_call" or "notification_launch" replaces the boolean with a String.
					// getBooleanExtra then returns its default.
					putExtra(k, v)
				}
			}
			// Request code 1, against 0 for the content intent, keeps the two PendingIntents
			// separate. Their Intents differ only in extras, so with equal codes
			// FLAG_UPDATE_CURRENT would make them share one.
			val fullScreenPendingIntent = PendingIntent.getActivity(
				this,
				1,
				fullScreenIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
			notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true)

			// Content Intent
			val contentIntent = Intent(this, MainActivity::class.java).apply {
				putExtra("notification_launch", true)
				putExtra("sos_call", true)
				action = "sos_call_action"
				flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
				for ((k, v) in remoteMessage.data) {
					putExtra(k, v)
				}
			}
			// FLAG_IMMUTABLE exists only from API 23 (M), so older releases get
			// FLAG_UPDATE_CURRENT alone.
			val flags =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
			val contentPendingIntent =
				PendingIntent.getActivity(this, 0, contentIntent, flags)
			notificationBuilder.setContentIntent(contentPendingIntent)

			val notificationManager =
				getSystemService(NOTIFICATION_SERVICE) as NotificationManager

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				b_2.l()
				val channel = NotificationChannels.createSosChannel()
				NotificationChannels.configureLights(channel)
				NotificationChannels.configureVibration(channel)
				NotificationChannels.configureVibrationPattern(channel)
				NotificationChannels.configureBypassDnd(channel)
				NotificationChannels.configureLockscreenVisibility(channel)
				val audioAttributes = AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build()
				// Sound, vibration and DND bypass are fixed once a channel id exists. Later
				// createNotificationChannel calls with the same id do not change them.
				channel.setSound(
					Uri.parse("android.resource://$packageName/raw/ring"),
					audioAttributes
				)
				notificationManager.createNotificationChannel(channel)
			}

			val notification = notificationBuilder.build()
			// The fixed id 1000 makes a repeated SOS replace the earlier one. The notification is
			// ongoing and not auto-cancelled, so it stays until "call_ended" runs cancelAll.
			notificationManager.notify(1000, notification)

			// Start Ringtone Service
			android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(RingtoneStarter(this, RingtoneManager.TYPE_ALARM), 500L)

		} else if (type == "call_ended") {
			val intent = Intent(this, RingtoneService::class.java).apply {
				action = "gov.bd.rp_ops.ACTION_STOP"
			}
			startService(intent)
			val notificationManager =
				getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.cancelAll()
		} else {
			val title = remoteMessage.notification?.title ?: "Notification"
			val body = remoteMessage.notification?.body ?: ""
			val notificationBuilder = NotificationCompat.Builder(this, "default_channel")
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(body)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true)
			val notificationManager =
				getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				b_2.l()
				val defaultChannel = NotificationChannels.createDefaultChannel()
				notificationManager.createNotificationChannel(defaultChannel)
			}
			// Each message object usually gets its own id, so notifications stack. Equal hash
			// codes replace each other.
			notificationManager.notify(remoteMessage.hashCode(), notificationBuilder.build())
		}
	}
}
