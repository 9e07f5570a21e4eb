/*
 * Plays a looping call sound from a foreground service that shows an emergency-call notification
 * and keeps the CPU awake while the sound plays. onCreate sets up the notification channel and the
 * wake lock once. onStartCommand chooses what to do from the intent action: play posts the
 * notification, replaces any existing MediaPlayer, takes the wake lock and prepares playback
 * asynchronously, while stop tears everything down. Every teardown path runs through
 * stopSoundInternal, which releases the player and the wake lock and clears mediaPlayer. The
 * player's error listener can retry once, switching from a bundled asset to the matching system
 * default sound.
 */
package gov.bd.rp_ops

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * A started service only: onBind returns null, so clients control it solely through intents sent
 * to onStartCommand.
 */
class RingtoneService : Service() {

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private val channelId = "RingtoneServiceChannel"

    /**
     * Null whenever no sound is set up; each play command replaces it, and stopSoundInternal nulls
     * it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created once in onCreate, acquired with no timeout on each play, and released only in
     * stopSoundInternal.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        const val NO_FLAGS = 0
        /**
         * Each play passes this id to startForeground, so a repeated play updates the same
         * notification instead of adding another.
         */
        const val FOREGROUND_ID = 1001
    }

    override fun onBind(intent: Intent?): IBinder? {
        println("RingtoneService: onBind called, returning null.")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        println("RingtoneService: onCreate")
        // Notification channels exist only from API 26; on older releases the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            println("RingtoneService: Creating notification channel.")
            val channel = android.app.NotificationChannel(
                channelId,
                "Ringtone Playback",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Channel for ringing during calls"
                // The channel itself is silent, so the only audible sound comes from the
                // MediaPlayer and the two never play together.
                setSound(null, null)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            println("RingtoneService: Notification channel created/updated.")
        }
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off, so looping playback
        // continues.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RP-OPS::RingtoneWakeLock")
        println("RingtoneService: WakeLock initialized. Is held: ${wakeLock?.isHeld}")
    }

    override fun onDestroy() {
        super.onDestroy()
        println("RingtoneService: onDestroy. Cleaning up.")
        stopSoundInternal()
        println("RingtoneService: Service destroyed.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Defaults to "ring" when the extra is missing or the intent is null, as on a sticky
        // restart.
        val soundType = intent?.getStringExtra("gov.bd.rp_ops.EXTRA_SOUND_TYPE") ?: "ring"
        println("RingtoneService: onStartCommand - Action: $action, SoundType: $soundType, StartId: $startId")
        if (action == "gov.bd.rp_ops.ACTION_PLAY") {
            println("RingtoneService: ACTION_PLAY received")
            println("RingtoneService: startForegroundServiceWithNotification")
            // Two activity intents: this one opens on a tap of the notification, and the
            // full-screen one below can launch directly over the lock screen.
            val showIntent = Intent(this, MainActivity::class.java)
            showIntent.putExtra("notification_launch", true)
            showIntent.putExtra("sos_call", true)
            showIntent.action = "sos_call_action"
            showIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            val showPendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val showPendingIntent = PendingIntent.getActivity(this, 0, showIntent, showPendingIntentFlags)

            val fullScreenIntent = Intent(this, MainActivity::class.java)
            fullScreenIntent.putExtra("notification_launch", true)
            fullScreenIntent.putExtra("sos_call", true)
            fullScreenIntent.action = "sos_call_action"
            fullScreenIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Request codes 0 and 1 keep the two PendingIntents distinct, because their intents
            // match on action and component and extras do not count toward PendingIntent identity.
            val fullScreenPendingIntent = PendingIntent.getActivity(this, 1, fullScreenIntent, pendingIntentFlags)
            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("SOS Call")
                .setContentText("Incoming emergency call")
                .setContentIntent(showPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setOngoing(true)
                .build()
            // The notification is posted before any audio work, so it is in place even if sound
            // setup later fails.
            startForeground(FOREGROUND_ID, notification)
            println("RingtoneService: playSound called for type '$soundType'. Current MediaPlayer playing: ${mediaPlayer?.isPlaying}")
            // Any previous player is stopped and released first, so repeated play commands never
            // leave two players sounding; release errors are logged and the field is cleared
            // anyway.
            if (mediaPlayer != null) {
                println("RingtoneService: Existing MediaPlayer found. Stopping and releasing.")
                try {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                    }
                    mediaPlayer!!.reset()
                    mediaPlayer!!.release()
                } catch (e: Exception) {
                    println("RingtoneService: Error releasing previous MediaPlayer: ${e.message}")
                }
                mediaPlayer = null
            }
            // A WakeLock counts references by default, so acquiring twice would need two releases;
            // the isHeld check keeps it to one acquire to match the single release in
            // stopSoundInternal.
            if (wakeLock != null && !wakeLock!!.isHeld) {
                println("RingtoneService: Acquiring WakeLock.")
                wakeLock?.acquire()
                println("RingtoneService: WakeLock acquired: ${wakeLock?.isHeld}")
            } else {
                println("RingtoneService: WakeLock already held: ${wakeLock?.isHeld}")
            }
            mediaPlayer = MediaPlayer()
            println("RingtoneService: New MediaPlayer instance created.")
            try {
                var audioUri: Uri? = null
                var finalResourcePath = ""
                var successfullyLoadedFromAssets = false
                try {
                    // "alert" maps to sounds/alert.mp3 and "endcall" to sounds/endcall.mp3; "ring"
                    // and any unrecognised value map to sounds/ring.mp3.
                    finalResourcePath = when (soundType) {
                        "alert" -> "sounds/alert.mp3"
                        "endcall" -> "sounds/endcall.mp3"
                        else -> "sounds/ring.mp3"
                    }
                    println("RingtoneService: Attempting to load from assets: $finalResourcePath")
                    // openFd throws for a missing or compressed asset, which sends control to the
                    // system-default fallback below; the descriptor can be closed once
                    // setDataSource returns.
                    val fd = applicationContext.assets.openFd(finalResourcePath)
                    mediaPlayer?.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    fd.close()
                    successfullyLoadedFromAssets = true
                    println("RingtoneService: Successfully set DataSource from assets: $finalResourcePath")

                } catch (e: Exception) {
                    println("RingtoneService: Failed to load sound from assets '$finalResourcePath'. Error: ${e.message}. Falling back to system default.")
                    // The fallback uses the same type mapping: alarm for "alert", notification for
                    // "endcall", ringtone otherwise.
                    audioUri = when (soundType) {
                        "alert" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        "endcall" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    }
                    if (audioUri == null) {
                        println("RingtoneService: System default URI for type '$soundType' is also null. Cannot play sound.")
                        stopSoundInternal()
                        return START_STICKY
                    }
                    mediaPlayer?.setDataSource(applicationContext, audioUri)
                    println("RingtoneService: Successfully set DataSource from system URI: $audioUri")
                }

                // Attributes must be set before preparation; the ringtone usage plays the sound
                // through the ring stream.
                mediaPlayer?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                println("RingtoneService: Audio attributes set.")

                // With looping on, playback ends only through stop, reset or release, so the
                // completion listener is not expected to fire.
                mediaPlayer?.isLooping = true
                // prepareAsync returns at once, so playback actually begins here, after
                // preparation finishes.
                mediaPlayer?.setOnPreparedListener { mp ->
                    println("RingtoneService: MediaPlayer - onPrepared. Starting playback.")
                    mp.start()
                    println("RingtoneService: MediaPlayer - Playback started.")
                }
                mediaPlayer?.setOnCompletionListener {
                    println("RingtoneService: MediaPlayer - onCompletion. (Should not happen with looping)")
                }
                // A failing bundled asset gets one retry with the matching system default sound.
                mediaPlayer?.setOnErrorListener { mp, what, extra ->
                    println("RingtoneService: MediaPlayer - onError. What: $what, Extra: $extra")
                    // successfullyLoadedFromAssets is a captured local, so the listener reads its
                    // current value on every error. For example, an asset loads, then fails: the
                    // flag is true, so the fallback is tried and the flag is set to false; a
                    // second error then takes the else branch and stops. Every branch returns
                    // true, which marks the error handled so the completion listener is not
                    // called.
                    if (successfullyLoadedFromAssets) {
                        println("RingtoneService: Error occurred during normal asset playback ('$finalResourcePath'). Trying system default as final fallback.")
                        val fallbackUri = when (finalResourcePath) {
                            "sounds/alert.mp3" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                            "sounds/endcall.mp3" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        }
                        if (fallbackUri == null) {
                            println("RingtoneService: System default URI also null after error. Stopping sound.")
                            stopSoundInternal()
                            true
                        } else {
                            // The fallback now counts as a system URI, so its own failure stops
                            // playback instead of retrying it.
                            successfullyLoadedFromAssets = false
                            // reset returns the player to its idle state, which setDataSource
                            // requires.
                            mp.reset()
                            try {
                                mediaPlayer?.setDataSource(applicationContext, fallbackUri)
                                mediaPlayer?.prepareAsync()
                                println("RingtoneService: MediaPlayer - Set fallback URI and called prepareAsync.")
                                true
                            } catch (e2: Exception) {
                                println("RingtoneService: MediaPlayer - Error setting data source for fallback URI or preparing. ${e2.message}")
                                stopSoundInternal()
                                true
                            }
                        }
                    } else {
                        println("RingtoneService: MediaPlayer - Error occurred and no prior successful load from assets (URI: $audioUri). Stopping sound.")
                        stopSoundInternal()
                        true
                    }
                }

                println("RingtoneService: Calling prepareAsync.")
                // Exceptions thrown by setDataSource in the fallback branch, or by prepareAsync,
                // land in the outer catch below.
                mediaPlayer?.prepareAsync()
            } catch (e: Exception) {
                println("RingtoneService: Exception during MediaPlayer setup or prepareAsync: ${e.message}")
                stopSoundInternal()
            }
        } else if (action == "gov.bd.rp_ops.ACTION_STOP") {
            println("RingtoneService: ACTION_STOP received")
            println("RingtoneService: stopSound called.")
            stopSoundInternal()
            println("RingtoneService: Stopping foreground service and self.")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(startId)
            println("RingtoneService: Service stop commands issued.")
        } else {
            println("RingtoneService: Unknown action received: $action")
            // A null or unrecognised action, including the null intent of a sticky restart, shuts
            // the service down only when no sound is currently playing.
            if (mediaPlayer == null || !mediaPlayer!!.isPlaying) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelfResult(startId)
                println("RingtoneService: Unknown action, stopping service as not playing.")
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent that falls into the unknown-action branch.
        return START_STICKY
    }

    /**
     * Can be called repeatedly: with no player it only checks the wake lock. isPlaying and stop
     * throw IllegalStateException when the player is in an error state, hence the separate catch.
     */
    private fun stopSoundInternal() {
        println("RingtoneService: stopSoundInternal. Current MediaPlayer playing: ${mediaPlayer?.isPlaying}")
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    println("RingtoneService: MediaPlayer is playing, stopping it.")
                    mediaPlayer!!.stop()
                }
                println("RingtoneService: Resetting MediaPlayer.")
                mediaPlayer!!.reset()
                println("RingtoneService: Releasing MediaPlayer.")
                mediaPlayer!!.release()
            }
        } catch (e: IllegalStateException) {
            println("RingtoneService: Error stopping/releasing MediaPlayer (IllegalStateException): ${e.message}")
        } catch (e: Exception) {
            println("RingtoneService: Error stopping/releasing MediaPlayer (generic): ${e.message}")
        } finally {
            // Runs in finally, so the field is cleared and the wake lock released even when
            // stopping or releasing the player throws.
            mediaPlayer = null
            // Releasing a reference-counted lock that is not held throws, so release happens only
            // while it is held.
            if (wakeLock != null && wakeLock!!.isHeld) {
                println("RingtoneService: Releasing WakeLock.")
                wakeLock?.release()
                println("RingtoneService: WakeLock released. Is held: ${wakeLock?.isHeld}")
            } else {
                println("RingtoneService: WakeLock was not held or already released.")
            }
            println("RingtoneService: MediaPlayer stopped and resources potentially released.")
        }
    }
}
