package com.example.hplay

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Writes a mono 16-bit PCM WAV of [ms] milliseconds of a quiet tone. */
fun writeWav(file: File, ms: Int = 300): File {
    val rate = 8000
    val samples = rate * ms / 1000
    DataOutputStream(FileOutputStream(file)).use { out ->
        fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
        fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        out.writeBytes("RIFF"); le32(36 + samples * 2); out.writeBytes("WAVE")
        out.writeBytes("fmt "); le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
        out.writeBytes("data"); le32(samples * 2)
        for (i in 0 until samples) le16(((i % 40) - 20) * 300)
    }
    return file
}

/**
 * Steps the main looper in small bounded slices (ExoPlayer's loader thread is real) until [done]
 * holds; false after [limitMs] of looper time.
 */
fun stepUntil(limitMs: Long = 10_000, done: () -> Boolean): Boolean {
    var spent = 0L
    while (!done()) {
        if (spent >= limitMs) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(3)
        spent += 10
    }
    return true
}

/** Records each callback by name, in order. */
open class RecordingCallback : PlaybackService.Callback {
    val heard = mutableListOf<String>()
    override fun onPlay() { heard += "play" }
    override fun onPause() { heard += "pause" }
    override fun onNext() { heard += "next" }
    override fun onPrev() { heard += "prev" }
    override fun onTrackEnded() { heard += "ended" }
    override fun onFocusLost(temporary: Boolean) { heard += "lost:$temporary" }
    override fun onDuck(on: Boolean) { heard += "duck:$on" }
    override fun onFocusRegained() { heard += "regained" }
}

/** The callback that PlaybackService gave its MediaSession, as the system's session service would reach it. */
fun sessionCallback(service: PlaybackService): android.support.v4.media.session.MediaSessionCompat.Callback {
    val session = PlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)
    val impl = session.javaClass.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
    val getCallback = Class.forName("android.support.v4.media.session.MediaSessionCompat\$MediaSessionImpl")
        .getMethod("getCallback").apply { isAccessible = true }
    return getCallback.invoke(impl) as android.support.v4.media.session.MediaSessionCompat.Callback
}

/** The host's part of starting the app: the service that startForegroundService and bindService reach. */
fun hostService(): PlaybackService {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val service = org.robolectric.Robolectric.buildService(PlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, PlaybackService::class.java), service.onBind(null))
    return service
}
