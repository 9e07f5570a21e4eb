package gov.bd.rp_ops

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

// The app's start, with Robolectric as its Android host (the README's start command):
//   mvn test -Dtest=Launch -Dtype=sos_call,call_ended -Dtitle=... -Dbody=... -Ddata.KEY=VALUE -Dtap=true
// It launches MainActivity, hands FirebaseMessageService one push message for each type, runs the
// services that the app asks for, with -Dtap=true opens the SOS notification as a tap would, and
// prints what the app did after each step. Its name keeps it out of the plain test run.
@RunWith(RobolectricTestRunner::class)
class Launch {
	private val app = RuntimeEnvironment.getApplication()
	private val looper = shadowOf(Looper.getMainLooper())
	private val notifications = app.getSystemService(NotificationManager::class.java)
	private val sounds = app.assets.list("sounds")!!.map { "sounds/$it" }
	private var ringtone: ServiceController<RingtoneService>? = null
	private var startId = 0

	@Test
	fun start() {
		// Media info for each data source, as a device has it; an asset is named by its offset.
		val offsets = sounds.associateBy { app.assets.openFd(it).use { fd -> fd.startOffset } }
		DataSource.setFileDescriptorTransform { _, offset -> "assets/" + offsets[offset] }
		ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }

		val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
		report("MainActivity launched")
		val messaging = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
		for (type in System.getProperty("type")?.split(",") ?: listOf(null)) {
			messaging.onMessageReceived(message(type))
			// Just past the 500 ms after which an SOS starts the ring. Robolectric's looping player
			// doubles its pending events on each loop, so a long idle with a ring going never ends.
			looper.idleFor(Duration.ofMillis(500))
			runStartedServices()
			report("push message type=$type")
		}
		if (System.getProperty("tap") == "true") {
			val posted = shadowOf(notifications).getNotification(1000)
			if (posted == null) {
				println("tap: no SOS notification to open")
			} else {
				activity.newIntent(shadowOf(posted.contentIntent).savedIntent)
				runStartedServices()
				report("tap on notification 1000")
			}
		}
	}

	private fun message(type: String?) = RemoteMessage(Bundle().apply {
		type?.let { putString("type", it) }
		System.getProperties().stringPropertyNames().filter { it.startsWith("data.") }
			.forEach { putString(it.removePrefix("data."), System.getProperty(it)) }
		val title = System.getProperty("title")
		val body = System.getProperty("body")
		if (title != null || body != null) {
			putString("gcm.n.e", "1")
			putString("gcm.n.title", title)
			putString("gcm.n.body", body)
		}
	})

	// The host's part: Android runs each service the app starts, with the intent it gave.
	private fun runStartedServices() {
		while (true) {
			val intent = shadowOf(app).nextStartedService ?: break
			if (intent.component?.className != RingtoneService::class.java.name) continue
			val controller = ringtone ?: Robolectric.buildService(RingtoneService::class.java, intent).create()
			controller.withIntent(intent).startCommand(0, ++startId)
			looper.idle()
			ringtone = controller
			if (shadowOf(controller.get()).isStoppedBySelf) {
				controller.destroy()
				ringtone = null
			}
		}
	}

	private fun field(service: RingtoneService, name: String) =
		RingtoneService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

	private fun report(step: String) {
		println("==== after $step")
		notifications.notificationChannels.forEach { println("channel ${it.id} importance=${it.importance}") }
		notifications.activeNotifications.forEach {
			val extras = it.notification.extras
			println("notification id=${it.id} channel=${it.notification.channelId} " +
				"title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}")
		}
		val service = ringtone?.get()
		if (service == null) {
			println("RingtoneService: not running")
			return
		}
		val shadow = shadowOf(service)
		val player = field(service, "mediaPlayer") as MediaPlayer?
		val source = player?.let { shadowOf(it).dataSource }
		val sound = (sounds.map { "assets/$it" } + listOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM,
			RingtoneManager.TYPE_NOTIFICATION).map { RingtoneManager.getDefaultUri(it).toString() })
			.firstOrNull { DataSource.toDataSource(it) == source }
		println("RingtoneService: foreground=${shadow.lastForegroundNotification != null && !shadow.isForegroundStopped}" +
			" playing=${player?.isPlaying == true} sound=$sound" +
			" wakeLock=${(field(service, "wakeLock") as PowerManager.WakeLock?)?.isHeld == true}")
	}
}
