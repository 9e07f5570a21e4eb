package gov.bd.rp_ops

import A.NativeAudioHandler
import I1.AudioEngine
import android.content.Intent
import android.os.Bundle
import e3.FlutterHostActivity

// <p>
// <h2>{@code MainActivity}</h2>
//     - Main entry point and primary Activity for the RP-OPS application
//     - Extends {@link FlutterHostActivity}
// <p>
// <p>
// <ul><strong>Responsibilities</strong>
//     - Notifies the audio controller when launched from a notification
//     - Releases the audio controller on destroy
//     </ul>
// </p>
class MainActivity : FlutterHostActivity() {
	var nativeAudioHandler: AudioEngine? = null
	var audioController: NativeAudioHandler? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		audioController = NativeAudioHandler(this)
		nativeAudioHandler = audioController
	}

	override fun onDestroy() {
		nativeAudioHandler?.let {
			println("NativeAudioHandler: cleanup called.")
		}
		audioController?.release()
		super.onDestroy()
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Replacing the stored intent lets onResume, which runs next, see the new extras.
		setIntent(intent)
		if (intent.getBooleanExtra("notification_launch", false)) {
			// Removing the extra keeps onResume, which checks it afterwards, from calling again.
			audioController?.onNotificationLaunch()
			intent.removeExtra("notification_launch")
		}
	}

	override fun onResume() {
		super.onResume()
		// The extra is removed once handled, so a later resume of the same intent doesn't repeat the
		// call.
		if (intent.getBooleanExtra("notification_launch", false)) {
			audioController?.onNotificationLaunch()
			intent.removeExtra("notification_launch")
		}
	}
}
