/*
 * Checks that MainActivity sends RingtoneService an ACTION_STOP when it is started or given a new
 * intent with notification_launch, and again when it is destroyed. A plain launch sends none.
 */
package gov.bd.rp_ops

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	private val app = RuntimeEnvironment.getApplication()

	private fun launchIntent() = Intent(app, MainActivity::class.java).putExtra("notification_launch", true)

	// Drains the services the activity asked for and counts the ring stops among them.
	private fun stopsSent(): Int {
		// Drains the queue as it counts, so each call sees only the services requested since the
		// one before. It also fails on any service other than RingtoneService.
		var stops = 0
		while (true) {
			val intent = shadowOf(app).nextStartedService ?: return stops
			assertEquals(RingtoneService::class.java.name, intent.component?.className)
			if (intent.action == "gov.bd.rp_ops.ACTION_STOP") stops++
		}
	}

	@Test
	fun notificationLaunchNewIntentAndDestroyStopTheRing() {
		val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent()).setup()
		assertTrue(stopsSent() > 0)
		controller.newIntent(launchIntent())
		assertTrue(stopsSent() > 0)
		// The destroy must send a stop even though the last intent came from a tap.
		controller.pause().stop().destroy()
		assertTrue(stopsSent() > 0)
	}

	@Test
	fun plainLaunchLeavesTheRingAlone() {
		Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
		assertEquals(0, stopsSent())
	}
}
