package A

import android.content.Context
import android.content.Intent
import gov.bd.rp_ops.RingtoneService

// <p>
// <h2>{@code NativeAudioHandler}</h2>
//     - Controls the app's native audio, which RingtoneService plays
//     - Stops the ringing when the SOS is opened from its notification, and when the main screen is destroyed
// </p>
class NativeAudioHandler(private val context: Context) {
	fun onNotificationLaunch() {
		val intent = Intent(context, RingtoneService::class.java).apply {
			action = "gov.bd.rp_ops.ACTION_STOP"
		}
		context.startService(intent)
	}

	fun release() {
		onNotificationLaunch()
	}
}
