package com.example.hplay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps playback alive in the background and surfaces a media notification.
 * Three jobs in one service:
 *  1. Transport: routes notification/lock-screen buttons to the callback.
 *  2. Metadata: mirrors the track into a MediaSession so the notification and lock
 *     screen show title/artist and album art.
 *  3. Native audio: plays audio through ExoPlayer.
 */
class PlaybackService : Service() {

    interface Callback {
        fun onPlay()
        fun onPause()
        fun onNext()
        fun onPrev()
        fun onTrackEnded() // native player finished the current item
        fun onFocusLost(temporary: Boolean)
        fun onDuck(on: Boolean)
        fun onFocusRegained()
    }

    var callback: Callback? = null

    private val channelId = "playback"
    private val notifId = 1
    private lateinit var mediaSession: MediaSessionCompat
    private var nativeTitle = ""
    private var nativeArtist = ""
    private var nativeArt: Bitmap? = null

    private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())

    // True while ExoPlayer owns playback; routes MediaSession + notification buttons
    // to ExoPlayer instead of the callback.
    @Volatile var nativeActive = false
    @Volatile var nativePosMs = 0L

    // Background ticker: publishes position to the MediaSession while native-active.
    private val ticker = object : Runnable {
        override fun run() {
            val p = player
            // The position is read on the main thread, because the ticker is posted to the main
            // handler.
            if (p != null && (p.isPlaying || nativeActive)) nativePosMs = p.currentPosition
            if (nativeActive) {
                pushState(p?.isPlaying == true, nativePosMs, p?.duration ?: 0L)
                main.postDelayed(this, 250)
            }
        }
    }

    // Audio focus: pause the local engine when another app takes it.
    private var haveFocus = false
    // Whether playback was on when focus was taken, so focus gain resumes only what the loss paused.
    private var resumeOnGain = false
    private var focusRequest: Any? = null
    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Lower the local volume, keep playing.
                main.post { player?.volume = 0.3f }
                callback?.onDuck(true)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Clearing the flag makes the next askForFocus issue a fresh request instead of
                // returning early.
                haveFocus = false
                main.post { resumeOnGain = player?.playWhenReady == true; player?.pause() }
                callback?.onFocusLost(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                haveFocus = false
                main.post { resumeOnGain = player?.playWhenReady == true; player?.pause() }
                callback?.onFocusLost(true)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                haveFocus = true
                main.post {
                    player?.volume = 1f
                    // Only the native engine is resumed here; the callback path handles its own
                    // resume through onFocusRegained.
                    if (nativeActive && resumeOnGain) player?.play() // resume what the loss paused
                    resumeOnGain = false
                }
                callback?.onDuck(false)
                callback?.onFocusRegained()
            }
        }
    }

    /** Take audio focus before playing. Returns true if we may play. */
    private fun askForFocus(): Boolean {
        if (haveFocus) return true
        try {
            val result: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs).setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(focusListener, main).build()
                // The request is kept so letFocusGo can abandon the same object on API 26 and
                // later.
                focusRequest = req
                result = audioManager.requestAudioFocus(req)
            } else {
                result = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
            haveFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        } catch (e: Exception) {
            // If the focus request throws, playback is allowed anyway rather than blocked.
            Log.d("Hplay", "audio focus: $e"); haveFocus = true
        }
        return haveFocus
    }

    private fun letFocusGo() {
        // Nothing is abandoned when focus was never granted.
        if (!haveFocus) return
        haveFocus = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (focusRequest as? AudioFocusRequest)?.let { audioManager.abandonAudioFocusRequest(it) }
                focusRequest = null
            } else {
                @Suppress("DEPRECATION") audioManager.abandonAudioFocus(focusListener)
            }
        } catch (e: Exception) { Log.d("Hplay", "audio focus: $e") }
    }

    // Hold a partial wake lock while something should be audible.
    private var wakeLock: PowerManager.WakeLock? = null
    private fun holdProcessorAwake(on: Boolean) {
        try {
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Hplay:playback")
                    .apply { setReferenceCounted(false) }
            }
            val wl = wakeLock ?: return
            // With reference counting off, one release undoes any number of acquires; the isHeld
            // checks keep acquire and release from repeating.
            if (on) { if (!wl.isHeld) wl.acquire() } else if (wl.isHeld) wl.release()
        } catch (e: Exception) { Log.d("Hplay", "wake lock: $e") }
    }

    inner class LocalBinder : Binder() {
        fun getService(): PlaybackService = this@PlaybackService
    }
    private val binder = LocalBinder()
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "Hplay").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                // When native is active, drive ExoPlayer on the main thread;
                // otherwise forward to the callback, or relaunch the app if there is none.
                override fun onPlay() {
                    // The player is only touched through the main handler, so the session callback
                    // posts instead of calling it directly.
                    if (nativeActive) { main.post { player?.play() }; return }
                    if (callback != null) callback?.onPlay() else wake()
                }
                override fun onPause() {
                    if (nativeActive) { main.post { player?.pause() }; return }
                    // Unlike play and skip, pause with no callback does nothing rather than
                    // relaunching the app.
                    callback?.onPause()
                }
                override fun onSkipToNext() {
                    if (callback != null) callback?.onNext() else wake()
                }
                override fun onSkipToPrevious() {
                    if (callback != null) callback?.onPrev() else wake()
                }
                override fun onSeekTo(pos: Long) {
                    // Seeks are ignored unless ExoPlayer owns playback.
                    if (!nativeActive) return
                    // The position is stored at once so the next published state shows the seek
                    // target before the ticker catches up.
                    main.post { player?.seekTo(pos); nativePosMs = pos }
                }
            })
            isActive = true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(
                channelId, "Playback", NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(chan)
        }

        val notif = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Hplay")
            .setContentText("Ready")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.sessionToken))
            .build()
        // The service becomes foreground at once with a placeholder; pushState later replaces this
        // notification under the same id.
        startForeground(notifId, notif)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Lets BT/wired-headset media buttons drive MediaSession callbacks.
        intent?.let { MediaButtonReceiver.handleIntent(mediaSession, it) }
        // After the system kills and recreates the service, the redelivered intent can be null,
        // which the let above skips.
        return START_STICKY
    }

    /** Re-launch the app's launcher activity when no callback is attached. */
    private fun wake() {
        try {
            val li = packageManager.getLaunchIntentForPackage(packageName) ?: return
            // NEW_TASK is needed because the activity is started from a service context.
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(li)
        } catch (e: Exception) { Log.d("Hplay", "wake failed: $e") }
    }

    // ---- Native audio ----------------------------------------------------
    // Mirror ExoPlayer's transport into the MediaSession, and route the session's
    // controls back to ExoPlayer.
    fun nativePlaying() = nativeActive

    /** Play a URL natively through ExoPlayer, starting at [positionMs]. */
    fun playNative(url: String, positionMs: Long) {
        // Set before the posted block runs, so a stopNative that comes first stops this item.
        nativeActive = true
        main.post {
            // ExoPlayer is built once and reused for every later URL, so the listener is attached
            // only at creation.
            val p = player ?: ExoPlayer.Builder(this).build().also { ep ->
                ep.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        // The stored position is used rather than asking the player again, so the
                        // session matches what the ticker last published.
                        pushState(playing, nativePosMs, ep.duration)
                    }
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        // Reset so the ticker and pushState never carry the previous item's
                        // position into the next one.
                        nativePosMs = 0L // new track starts at the top
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // Ending is reported only while native is active, so a stopped player
                        // never advances the track.
                        if (state == Player.STATE_ENDED && nativeActive) callback?.onTrackEnded()
                    }
                })
                player = ep
            }
            nativePosMs = positionMs
            p.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            p.prepare()
            // A position of zero or less starts from the top without seeking.
            if (positionMs > 0) p.seekTo(positionMs)
            p.play()
            // Clearing any pending ticker before posting a new one keeps a single 250 ms loop;
            // without it, repeated playNative calls would stack tickers that each reschedule
            // themselves.
            main.removeCallbacks(ticker); main.post(ticker)
        }
    }

    /** Stop native playback and return the last position, or -1 if native wasn't active. */
    fun stopNative(): Long {
        if (!nativeActive) return -1L
        // The value is whatever the ticker last stored, so it can lag the true position by up to
        // one 250 ms tick.
        val pos = nativePosMs
        // Cleared synchronously so the ticker stops rescheduling itself on its next run, even
        // before the posted stop executes.
        nativeActive = false
        main.post {
            main.removeCallbacks(ticker)
            player?.pause(); player?.stop()
        }
        return pos
    }

    private fun pushState(playing: Boolean, positionMs: Long, durationMs: Long) {
        val art = nativeArt
        val meta = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, nativeTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nativeArtist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, if (durationMs > 0) durationMs else 0L)
            .apply { if (art != null) putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art) }
            .build()
        mediaSession.setMetadata(meta)
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(
                    if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    positionMs, 1f
                )
                .build()
        )
        // Expanded-notification transport buttons: previous, play/pause, next.
        val pp = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val notif = NotificationCompat.Builder(this, channelId)
            .setContentTitle(nativeTitle).setContentText(nativeArtist)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(art)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .addAction(android.R.drawable.ic_media_previous, "Previous",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
            .addAction(pp, "Play/Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE))
            .addAction(android.R.drawable.ic_media_next, "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
            .setOngoing(playing)
            .build()
        // Reusing notifId replaces the notification shown since onCreate instead of adding a
        // second one.
        startForeground(notifId, notif)
    }

    /** Push the current track into the notification + lock screen. */
    fun updateState(
        title: String, artist: String, playing: Boolean, positionMs: Long, durationMs: Long,
        art: Bitmap? = null
    ) {
        // Keep the CPU up whenever playback is (or may be) running.
        holdProcessorAwake(playing || nativeActive)
        // Only claim focus while native playback is active; let it go otherwise.
        if (nativeActive) askForFocus() else letFocusGo()
        nativeTitle = title; nativeArtist = artist
        // A null art keeps the previous bitmap, so callers may pass art only when it changes.
        if (art != null) nativeArt = art
        // While native is active the ticker publishes state, so this path only refreshes the
        // stored title, artist and art.
        if (nativeActive) return // native path updates itself
        pushState(playing, positionMs, durationMs)
    }

    override fun onDestroy() {
        letFocusGo()
        holdProcessorAwake(false)
        wakeLock = null
        // The ticker is removed before the player is released, so a pending tick never reads a
        // released player.
        main.removeCallbacks(ticker)
        player?.release(); player = null
        mediaSession.release()
        super.onDestroy()
    }
}
