/*
 * Drives MainActivity and PlaybackService together. The activity is built from the launch intent
 * against a service that the test registers as the bind target. Tracks are WAV files written to
 * the cache directory and typed into the URL box as file URIs, one per line. Each test clicks
 * buttons, then steps the main looper with stepUntil while reading the service's last foreground
 * notification. Its ongoing flag stands for playing and its title for the current track. The
 * "playing" flag in the widget preferences stands for the widget's state.
 */
package com.example.hplay

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.media.session.MediaButtonReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Declared before the controller so that the service exists when setup binds to it. Field
     * initialisers run in order.
     */
    private val service = hostService()
    private val controller = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    private val activity = controller.get()
    /**
     * Runs the bind result and other posted work, so service.callback and the first notification
     * are set before a test reads them.
     */
    init { shadowOf(Looper.getMainLooper()).idle() }

    private fun notification(): Notification = shadowOf(service).lastForegroundNotification
    /**
     * A notification with FLAG_ONGOING_EVENT counts as playing, and one without it counts as
     * paused or stopped.
     */
    private fun playing() = notification().flags and Notification.FLAG_ONGOING_EVENT != 0
    private fun title() = notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun status() = activity.findViewById<TextView>(R.id.status).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    private fun widgetPlaying() = app.getSharedPreferences(HplayWidget.PREFS, 0).getBoolean("playing", false)

    private fun enter(vararg names: Pair<String, Int>): List<String> {
        // Each pair is a file name and a length in ms. For example, "a.wav" to 300 writes 2400
        // samples at 8000 Hz.
        val urls = names.map { (name, ms) -> Uri.fromFile(writeWav(File(app.cacheDir, name), ms)).toString() }
        activity.findViewById<EditText>(R.id.urls).setText(urls.joinToString("\n"))
        return urls
    }

    @Test
    fun launcherStartsAndBindsTheService() {
        assertEquals(ComponentName(app, PlaybackService::class.java), shadowOf(app).nextStartedService.component)
        // Binding hands the activity to the service as its callback, and destroying the activity
        // sets it back to null.
        assertSame(activity, service.callback)
        assertEquals("Hplay", title())
        assertEquals("Ready", notification().extras.getString(Notification.EXTRA_TEXT))
        controller.destroy()
        assertEquals(null, service.callback)
    }

    @Test
    fun playsTheListWithNextPrevAndTrackEnd() {
        click(R.id.play)
        // With an empty URL box, play only sets this status.
        assertEquals("Enter an audio URL first", status())
        val urls = enter("a.wav" to 300, "b.wav" to 300)
        // Only the first URL gets a title tag, so the second track's title falls back to its file
        // name, b.wav.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, Uri.parse(urls[0])), MediaMetadataRetriever.METADATA_KEY_TITLE, "First")
        click(R.id.play)
        assertTrue(stepUntil { playing() && title() == "First" })
        // Playing holds a wake lock, requests audio focus and marks the widget as playing.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest != null)
        assertTrue(widgetPlaying())
        click(R.id.next)
        assertTrue(stepUntil { playing() && title() == "b.wav" })
        click(R.id.prev)
        assertTrue(stepUntil { playing() && title() == "First" })
        // The end of a moves on to b; the end of b, the last, stops.
        assertTrue(stepUntil { title() == "b.wav" })
        assertTrue(stepUntil { !playing() && status().endsWith("Paused") })
        assertFalse(service.nativePlaying())
        assertFalse(widgetPlaying())
    }

    @Test
    fun pauseKeepsThePositionAndPlayResumesThere() {
        enter("long.wav" to 4000)
        click(R.id.play)
        // The 4000 ms track is played past 1000 ms, so that a position kept at pause differs from
        // a restart at 0.
        assertTrue(stepUntil { playing() && service.nativePosMs > 1000 })
        val kept = service.nativePosMs
        click(R.id.pause)
        // The status changes at once on pause, but the notification only loses its ongoing flag
        // after the looper is stepped.
        assertTrue(status().endsWith("Paused"))
        assertFalse(service.nativePlaying())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(stepUntil { !playing() })
        click(R.id.play)
        assertTrue(stepUntil { playing() })
        // Resuming from 0 would fail here, because the position must be at least the one kept at
        // pause.
        assertTrue("resumed at ${service.nativePosMs}, kept $kept", service.nativePosMs >= kept)
    }

    @Test
    fun sessionTransportGoesToExoPlayerThenTheActivityThenRelaunches() {
        // A headset's media button reaches the service through MediaButtonReceiver.
        MediaButtonReceiver().onReceive(app, Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
        // The media button intent starts PlaybackService.
        assertEquals(ComponentName(app, PlaybackService::class.java), shadowOf(app).nextStartedService.component)

        val session = sessionCallback(service)
        enter("long.wav" to 4000)
        click(R.id.play)
        assertTrue(stepUntil { playing() })
        session.onPause()  // native: ExoPlayer pauses, the activity is not asked
        assertTrue(stepUntil { !playing() })
        // After the session pause, nativePlaying still returns true and the activity's status
        // still ends in Playing. Only the notification shows the stop.
        assertTrue(service.nativePlaying())
        assertTrue(status().endsWith("Playing"))
        // The activity's own pause comes first, which makes the following session onPlay go to the
        // activity.
        click(R.id.pause)
        session.onPlay()  // not native: the activity plays
        assertTrue(stepUntil { playing() })
        assertTrue(service.nativePlaying())
        assertTrue(status().endsWith("Playing"))

        click(R.id.pause)
        controller.destroy()
        // Clears earlier starts, so the next started activity can only be the relaunch.
        shadowOf(app).clearNextStartedActivities()
        session.onSkipToNext()  // no activity: relaunch the app
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component,
            shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun focusLossPausesAndGainResumes() {
        enter("long.wav" to 4000)
        click(R.id.play)
        assertTrue(stepUntil { playing() })
        val listener = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // Ducking keeps playing and only adds "(ducked)" to the status.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertTrue(status().endsWith("(ducked)"))
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(status().endsWith("(focus lost)"))
        assertTrue(stepUntil { !playing() })
        assertFalse(widgetPlaying())
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Resuming after focus gain is posted, so the looper is idled before the notification is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(playing())
        assertTrue(status().endsWith("Playing"))
        assertTrue(widgetPlaying())
        // Paused from the notification, it stays paused when a brief loss gives focus back.
        sessionCallback(service).onPause()
        assertTrue(stepUntil { !playing() })
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // stepUntil returns false here: playback must not restart within 1000 ms of looper time
        // after the session paused it.
        assertFalse(stepUntil(1000) { playing() })
    }
}
