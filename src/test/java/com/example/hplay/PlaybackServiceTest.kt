/*
 * Exercises PlaybackService on its own, created by Robolectric with no activity bound, and with a
 * RecordingCallback set straight on its callback field. The test plays a 300 ms WAV with
 * playNative. It checks that the notification goes from Ready to ongoing, then waits for the
 * track's end to be reported to the callback as "ended".
 */
package com.example.hplay

import android.app.Notification
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    private fun notification(): Notification = shadowOf(service).lastForegroundNotification

    @Test
    fun playNativePlaysTheWavAndReportsItsEnd() {
        val wav = writeWav(File(RuntimeEnvironment.getApplication().cacheDir, "a.wav"))
        val callback = RecordingCallback()
        service.callback = callback
        assertEquals("Ready", notification().extras.getString(Notification.EXTRA_TEXT))

        service.playNative(Uri.fromFile(wav).toString(), 0L)
        assertTrue("playing", stepUntil { notification().flags and Notification.FLAG_ONGOING_EVENT != 0 })
        assertTrue(service.nativePlaying())
        // The default 300 ms WAV ends well within stepUntil's 10000 ms limit.
        assertTrue("ended", stepUntil { "ended" in callback.heard })
    }
}
