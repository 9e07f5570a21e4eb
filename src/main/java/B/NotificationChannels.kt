package B

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color

// <p>
// <h2>{@code NotificationChannels}</h2>
//     - Notification channels that FirebaseMessageService posts on
//     - "sos_channel" for SOS calls, "default_channel" for every other message
// </p>
object NotificationChannels {
	fun createSosChannel(): NotificationChannel =
		NotificationChannel("sos_channel", "SOS Alerts", NotificationManager.IMPORTANCE_HIGH)

	fun createDefaultChannel(): NotificationChannel =
		NotificationChannel("default_channel", "Notifications", NotificationManager.IMPORTANCE_DEFAULT)

	fun configureLights(channel: NotificationChannel) {
		channel.enableLights(true)
		channel.lightColor = Color.RED
	}

	fun configureVibration(channel: NotificationChannel) {
		channel.enableVibration(true)
	}

	// A call-like pattern: wait, ring, pause, ring.
	fun configureVibrationPattern(channel: NotificationChannel) {
		channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
	}

	fun configureBypassDnd(channel: NotificationChannel) {
		channel.setBypassDnd(true)
	}

	fun configureLockscreenVisibility(channel: NotificationChannel) {
		channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
	}
}
