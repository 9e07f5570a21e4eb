/*
 * Sends RingtoneService its ACTION_PLAY, ACTION_STOP and unknown commands through a
 * ServiceController, then inspects the MediaPlayers it creates, its foreground notification and
 * the latest wake lock. Robolectric's player is fed a media info for every source. Each asset is
 * keyed by its offset in the package, so the tests can tell which file or system default a player
 * was given. The cases cover looping playback, a second play replacing the first, two levels of
 * fallback on failure, stop and destroy, and unknown actions.
 */
package gov.bd.rp_ops

import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RingtoneServiceTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Filled by the create listener in creation order, so players[0] is the service's first
	 * player.
	 */
	private val players = mutableListOf<MediaPlayer>()
	/**
	 * Each command gets the next start id, as Android numbers the commands it gives a started
	 * service.
	 */
	private var startId = 0

	// A device knows each sound's length; an asset is told apart by its offset in the package.
	@Before
	fun mediaInfo() {
		// Turns an asset's descriptor into a string key from its offset; asset() builds the same
		// key for comparison.
		DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
		ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
		// Gives every source a 1000 ms length and no preparation delay, so a prepare completes
		// without extra looper time.
		ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
	}

	private fun asset(type: String) =
		app.assets.openFd("sounds/$type.mp3").use { DataSource.toDataSource("asset@${it.startOffset}") }

	/**
	 * The URI the service falls back to when an asset can't be played.
	 */
	private fun systemDefault(type: Int) = DataSource.toDataSource(RingtoneManager.getDefaultUri(type).toString())

	private fun command(action: String, soundType: String? = null) = Intent(app, RingtoneService::class.java)
		.setAction(action).apply { soundType?.let { putExtra("gov.bd.rp_ops.EXTRA_SOUND_TYPE", it) } }

	/**
	 * Idles the main looper so that work the service posts has run before the test asserts.
	 */
	private fun ServiceController<RingtoneService>.send(intent: Intent) = apply {
		withIntent(intent).startCommand(0, ++startId)
		shadowOf(Looper.getMainLooper()).idle()
	}

	/**
	 * Builds a fresh service each time, so two play calls in one test give two separate services.
	 */
	private fun play(soundType: String) = Robolectric.buildService(RingtoneService::class.java).create()
		.send(command("gov.bd.rp_ops.ACTION_PLAY", soundType))

	private fun MediaPlayer.source() = shadowOf(this).dataSource

	@Test
	fun playRunsInTheForegroundAndLoopsTheAsset() {
		val service = shadowOf(play("endcall").get())

		val notification = service.lastForegroundNotification
		assertFalse(service.isForegroundStopped)
		assertEquals("RingtoneServiceChannel", notification.channelId)
		// Tapping the foreground notification, or its full-screen form, must open MainActivity.
		for (pending in listOf(notification.contentIntent, notification.fullScreenIntent)) {
			assertEquals(MainActivity::class.java.name, shadowOf(pending).savedIntent.component?.className)
		}
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
		val player = players.single()
		assertTrue(player.isPlaying)
		assertTrue(player.isLooping)
		assertEquals(asset("endcall"), player.source())
	}

	@Test
	fun secondPlayReplacesTheFirst() {
		// The second play goes to the same service. The old player must be fully released (END),
		// and the new one must play the alert asset.
		play("ring").send(command("gov.bd.rp_ops.ACTION_PLAY", "alert"))

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
		assertTrue(players[1].isPlaying)
		assertEquals(asset("alert"), players[1].source())
	}

	@Test
	fun failingAssetFallsBackToTheSystemDefault() {
		// Makes setting the alert asset throw, so the service must switch to the system alarm
		// default that alert maps to.
		ShadowMediaPlayer.addException(asset("alert"), IOException("unreadable"))
		play("alert")
		assertEquals(systemDefault(RingtoneManager.TYPE_ALARM), players.single().source())
		assertTrue(players.single().isPlaying)

		play("ring")
		val player = players.last()
		assertEquals(asset("ring"), player.source())
		// A playback error on the ring asset must reset the same player to the system ringtone
		// default and play it again.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(systemDefault(RingtoneManager.TYPE_RINGTONE), player.source())
		assertTrue(player.isPlaying)

		// The fallback failing as well ends the ring rather than retrying it.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
	}

	@Test
	fun stopAndDestroyFreeThePlayerAndTheWakeLock() {
		// A stop must release the player and the wake lock, leave the foreground and stop the
		// service.
		val controller = play("ring").send(command("gov.bd.rp_ops.ACTION_STOP"))
		val service = shadowOf(controller.get())

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertTrue(service.isForegroundStopped)
		assertTrue(service.isStoppedBySelf)

		// Destroying a service that is still playing must free the same resources without any stop
		// command.
		play("ring").destroy()
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
	}

	@Test
	fun unknownActionStopsOnlyWhenNothingPlays() {
		// An unknown action must not end a running ring. With nothing playing, the same action
		// makes the service stop itself.
		val playing = play("ring").send(command("unknown"))
		assertFalse(shadowOf(playing.get()).isStoppedBySelf)
		assertTrue(players.single().isPlaying)

		val idle = Robolectric.buildService(RingtoneService::class.java).create().send(command("unknown"))
		assertTrue(shadowOf(idle.get()).isStoppedBySelf)
	}
}
