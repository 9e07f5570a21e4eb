package I2

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.content.ContextCompat
import gov.bd.rp_ops.RingtoneService

// <p>
// <h2>{@code RingtoneStarter}</h2>
//     - Starts RingtoneService in the foreground with ACTION_PLAY
//     - The type is a RingtoneManager sound type, mapped to the service's sound type the way the
//       service maps its sound types to system defaults: TYPE_ALARM is "alert",
//       TYPE_NOTIFICATION is "endcall", any other "ring"
// </p>
class RingtoneStarter(private val context: Context, private val type: Int) : Runnable {
	override fun run() {
		val soundType = when (type) {
			RingtoneManager.TYPE_ALARM -> "alert"
			RingtoneManager.TYPE_NOTIFICATION -> "endcall"
			else -> "ring"
		}
		val intent = Intent(context, RingtoneService::class.java).apply {
			action = "gov.bd.rp_ops.ACTION_PLAY"
			putExtra("gov.bd.rp_ops.EXTRA_SOUND_TYPE", soundType)
		}
		ContextCompat.startForegroundService(context, intent)
	}
}
