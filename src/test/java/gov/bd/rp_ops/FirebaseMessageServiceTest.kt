/*
 * Drives FirebaseMessageService.onMessageReceived under Robolectric with push messages built from
 * a Bundle, then checks what the service leaves behind: the notifications and channels in the
 * shared NotificationManager, the latest wake lock, and the services it asks the app to start. The
 * SOS case advances the main looper to catch the delayed RingtoneService start and the release of
 * the wake lock. The other cases cover the default SOS texts, call_ended, untyped messages and
 * token logging. The service finds its notifications by id: 1000 for an SOS, the message's
 * hashCode for any other message.
 */
package gov.bd.rp_ops

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class FirebaseMessageServiceTest {
	private val app = RuntimeEnvironment.getApplication()
	private val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
	private val notifications = app.getSystemService(NotificationManager::class.java)

	/**
	 * Puts type and data pairs in as plain data keys. A title adds the gcm.n.e flag and the
	 * gcm.n.title and gcm.n.body keys, from which RemoteMessage builds its notification part. A
	 * null body is stored as null.
	 */
	private fun message(type: String?, title: String? = null, body: String? = null, vararg data: Pair<String, String>) =
		RemoteMessage(Bundle().apply {
			type?.let { putString("type", it) }
			data.forEach { (key, value) -> putString(key, value) }
			if (title != null) {
				putString("gcm.n.e", "1")
				putString("gcm.n.title", title)
				putString("gcm.n.body", body)
			}
		})

	private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
	private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

	@Test
	fun sosCallWakesThePhonePostsTheCallAndStartsTheAlertRing() {
		service.onMessageReceived(message("sos_call", "SOS", "Help at gate 3", "caller" to "unit 7"))

		// An SOS is always posted under the fixed id 1000, so a later call_ended or a tap can find
		// it.
		val posted = shadowOf(notifications).getNotification(1000)
		assertEquals("sos_channel", posted.channelId)
		assertEquals("SOS", posted.title())
		assertEquals("Help at gate 3", posted.text())
		// The ongoing flag keeps the user from swiping the call away while it rings.
		assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
		// Both the full-screen intent and the tap intent must open MainActivity with
		// notification_launch and sos_call set. The message's data, here caller, must be copied
		// across as extras.
		for (pending in listOf(posted.fullScreenIntent, posted.contentIntent)) {
			val intent = shadowOf(pending).savedIntent
			assertEquals(MainActivity::class.java.name, intent.component?.className)
			assertTrue(intent.getBooleanExtra("notification_launch", false))
			assertTrue(intent.getBooleanExtra("sos_call", false))
			assertEquals("unit 7", intent.getStringExtra("caller"))
		}
		val channel = notifications.getNotificationChannel("sos_channel")
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
		assertTrue(channel.shouldShowLights())
		assertEquals(Color.RED, channel.lightColor)
		assertTrue(channel.shouldVibrate())
		assertTrue(channel.vibrationPattern.isNotEmpty())
		assertTrue(channel.canBypassDnd())
		assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)
		// The SOS channel sounds the packaged raw ring resource, not a system default.
		assertEquals("android.resource://gov.bd.rp_ops/raw/ring", channel.sound.toString())

		// The phone is woken at once, but the ring waits: nothing is started before the looper has
		// run 500 ms.
		val wakeLock = ShadowPowerManager.getLatestWakeLock()
		assertTrue(wakeLock.isHeld)
		val looper = shadowOf(Looper.getMainLooper())
		assertNull(shadowOf(app).nextStartedService)
		looper.idleFor(Duration.ofMillis(500))
		val started = shadowOf(app).nextStartedService
		assertEquals(RingtoneService::class.java.name, started.component?.className)
		assertEquals("gov.bd.rp_ops.ACTION_PLAY", started.action)
		assertEquals("alert", started.getStringExtra("gov.bd.rp_ops.EXTRA_SOUND_TYPE"))
		// After 30 seconds the wake lock must be released, so it never outlives the ring's start
		// for long.
		looper.idleFor(Duration.ofSeconds(30))
		assertFalse(wakeLock.isHeld)
	}

	@Test
	fun sosCallWithoutNotificationPartUsesTheDefaultTexts() {
		// The message has no notification part, so the service must fall back to its own title and
		// text.
		service.onMessageReceived(message("sos_call"))

		val posted = shadowOf(notifications).getNotification(1000)
		assertEquals("SOS Alert", posted.title())
		assertEquals("Emergency assistance required!", posted.text())
	}

	@Test
	fun callEndedStopsTheRingAndClearsTheNotifications() {
		// The looper is not advanced, so the delayed play is never sent. The only started service
		// is therefore the stop from call_ended.
		service.onMessageReceived(message("sos_call"))
		service.onMessageReceived(message("call_ended"))

		val stop = shadowOf(app).nextStartedService
		assertEquals(RingtoneService::class.java.name, stop.component?.className)
		assertEquals("gov.bd.rp_ops.ACTION_STOP", stop.action)
		assertTrue(shadowOf(notifications).allNotifications.isEmpty())
	}

	@Test
	fun otherMessagePostsAPlainNotificationOnTheDefaultChannel() {
		// A message with no type takes the default path: it is posted under its hashCode with the
		// title "Notification" and empty text.
		val message = message(null)
		service.onMessageReceived(message)

		val posted = shadowOf(notifications).getNotification(message.hashCode())
		assertEquals("default_channel", posted.channelId)
		assertEquals("Notification", posted.title())
		assertEquals("", posted.text())
		assertNotNull(notifications.getNotificationChannel("default_channel"))
	}

	@Test
	fun newTokenIsLogged() {
		// System.out is captured and then restored in finally, so a failure still gives the
		// console back to later tests.
		val out = ByteArrayOutputStream()
		val console = System.out
		System.setOut(PrintStream(out, true))
		try {
			service.onNewToken("token-1")
		} finally {
			System.setOut(console)
		}
		assertTrue(out.toString().contains("New token: token-1"))
	}
}
