/*
 * Runs a simple URL-list player that controls a foreground playback service and feeds the
 * home-screen widget. Buttons and the service's media callbacks funnel through the same play,
 * pause and move methods, which keep the list index, position and track tags in this activity.
 * play reads tags only when the URL differs from the last loaded one, caches the art and redraws
 * the widget, then has the service play and publish state. setPlaying persists the play state for
 * the widget and rewrites the status line. Nothing plays until the service connection has
 * delivered the service.
 */
package com.example.hplay

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

// Colour themes available for the app icon.
private val ICON_THEMES = listOf("Blue", "Silver", "Black", "Red", "Green", "Purple")
// Special icons mapped to the (theme name, text style) pair that generates them.
internal val ICON_SPECIALS = mapOf("Golden" to ("Golden" to "Black"), "Coffee" to ("Coffee" to "Black"))

/**
 * An explicit enabled or disabled setting wins; the default state falls back to what the manifest
 * declares.
 */
private fun isOn(pm: PackageManager, c: ComponentName, manifestEnabled: Boolean): Boolean =
    when (pm.getComponentEnabledSetting(c)) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
        else -> manifestEnabled
    }

/**
 * The app's screen: a list of audio URLs with Prev / Play / Pause / Next, the widget's colours and
 * the app icon. Starts PlaybackService in the foreground, binds it and acts as its callback.
 */
class MainActivity : Activity(), PlaybackService.Callback {
    /**
     * Null until the binding connects and again after disconnection, so every control first checks
     * it and returns quietly.
     */
    private var service: PlaybackService? = null
    private lateinit var urls: EditText
    private lateinit var status: TextView

    /**
     * Index into the non-empty lines of the URL box; the position and duration are in
     * milliseconds.
     */
    private var index = 0
    private var positionMs = 0L
    private var durationMs = 0L
    private var playing = false
    private var title = ""
    private var artist = ""
    private var art: Bitmap? = null
    /**
     * The URL whose tags and art are current; a different URL in play means a new track.
     */
    private var loaded: String? = null
    private var body = "Blue"
    private var wheel = "Blue"

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes a same-process binder; registering as callback routes the service's
            // media commands into this activity.
            service = (binder as PlaybackService.LocalBinder).getService().also { it.callback = this@MainActivity }
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        urls = findViewById(R.id.urls)
        status = findViewById(R.id.status)
        findViewById<Button>(R.id.play).setOnClickListener { play() }
        findViewById<Button>(R.id.pause).setOnClickListener { pause() }
        findViewById<Button>(R.id.prev).setOnClickListener { move(-1) }
        findViewById<Button>(R.id.next).setOnClickListener { move(1) }
        setUpLook()

        val intent = Intent(this, PlaybackService::class.java)
        // Starting the service as well as binding to it keeps it alive after unbindService; from
        // Android O a foreground start is required for background-capable services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // Notifications need a runtime grant from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun onDestroy() {
        // With no callback attached, the service's session relaunches the app.
        service?.callback = null
        service = null
        unbindService(connection)
        super.onDestroy()
    }

    /**
     * Blank lines are dropped, so indices count URLs, not text lines.
     */
    private fun list() = urls.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun play() {
        val list = list()
        if (list.isEmpty()) { status.text = "Enter an audio URL first"; return }
        val s = service ?: return
        // Editing the list can leave the index out of range; playback then restarts at the first
        // URL.
        if (index !in list.indices) { index = 0; positionMs = 0L }
        val url = list[index]
        if (url != loaded) {
            // A new track: its tags, and its art for the widget; a resume keeps them.
            readTags(url)
            HplayWidget.saveArt(this, art)
            HplayWidget.push(this)
            loaded = url
        }
        s.playNative(url, positionMs)
        s.updateState(title, artist, true, positionMs, durationMs, art)
        setPlaying(true)
    }

    private fun pause() {
        val s = service ?: return
        // −1 means the service had no position to report, so the last known one is kept.
        val pos = s.stopNative()
        if (pos != -1L) positionMs = pos
        s.updateState(title, artist, false, positionMs, durationMs)
        setPlaying(false)
    }

    /** Moves [step] tracks through the list and plays from the top; false past either end. */
    private fun move(step: Int): Boolean {
        val to = index + step
        // With three URLs and index 2, a step of 1 gives 3, which is out of range, so nothing
        // changes and false is returned.
        if (to !in list().indices) return false
        index = to
        positionMs = 0L
        play()
        return true
    }

    /** Title, artist, duration and embedded art from the track's tags; the file name without a title. */
    private fun readTags(url: String) {
        val uri = Uri.parse(url)
        // Falls back to the last path segment, or to the whole URL when there is none.
        title = uri.lastPathSegment ?: url
        artist = ""
        art = null
        durationMs = 0L
        val r = MediaMetadataRetriever()
        try {
            // Network URLs go through the URL overload with no extra headers; other schemes are
            // resolved through this context.
            if (uri.scheme == "http" || uri.scheme == "https") r.setDataSource(url, HashMap())
            else r.setDataSource(this, uri)
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.let { if (it.isNotBlank()) title = it }
            artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
            durationMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // decodeByteArray returns null for an undecodable picture, leaving the widget without
            // art.
            art = r.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            Log.d("Hplay", "tags: $e")
        } finally {
            // Releasing in finally frees the retriever even when reading the tags throws.
            r.release()
        }
    }

    private fun setPlaying(on: Boolean, note: String = "") {
        playing = on
        HplayWidget.saveState(this, on, positionMs, durationMs)
        val state = if (on) "Playing" else "Paused"
        // Empty parts are dropped, for example "Song · Paused (focus lost)" when there is no
        // artist.
        status.text = listOf(title, artist, state + note).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    override fun onPlay() = play()
    override fun onPause() = pause()
    override fun onNext() { move(1) }
    override fun onPrev() { move(-1) }

    override fun onTrackEnded() {
        if (move(1)) return
        // After the last track: stop, and Play starts it again from the top.
        pause()
        // The index stays on the last track, so the next Play replays it from zero.
        positionMs = 0L
    }

    override fun onFocusLost(temporary: Boolean) {
        // The service has paused ExoPlayer; keep where it was for the next Play.
        service?.let { positionMs = it.nativePosMs }
        setPlaying(false, if (temporary) " (focus lost for now)" else " (focus lost)")
    }

    override fun onDuck(on: Boolean) {
        // Only the note changes; the playing flag stays as it is.
        if (on) setPlaying(playing, " (ducked)") else setPlaying(playing)
    }

    override fun onFocusRegained() {
        // A null service counts as not playing.
        setPlaying(service?.nativePlaying() == true)
    }

    /** Body and wheel colours for the widget, and the app icon, each from the same eight names. */
    private fun setUpLook() {
        // Six themes plus the two special icons, giving eight names for all three spinners.
        val names = ICON_THEMES + ICON_SPECIALS.keys
        val prefs = getSharedPreferences(HplayWidget.PREFS, Context.MODE_PRIVATE)
        body = prefs.getString("body", "Blue") ?: "Blue"
        wheel = prefs.getString("wheel", body) ?: body
        // The first enabled icon alias is the current icon; Blue is taken as enabled when no
        // explicit setting exists.
        val icon = names.firstOrNull { isOn(packageManager, iconAlias(it), it == "Blue") } ?: "Blue"
        chooser(R.id.body, names, body) { body = it; saveLook() }
        chooser(R.id.wheel, names, wheel) { wheel = it; saveLook() }
        // Enables only the chosen alias and disables every other, so exactly one icon remains;
        // DONT_KILL_APP keeps the app running through the change.
        chooser(R.id.icon, names, icon) { chosen ->
            for (n in names) packageManager.setComponentEnabledSetting(
                iconAlias(n),
                if (n == chosen) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    private fun saveLook() {
        HplayWidget.saveColours(this, body, wheel)
        HplayWidget.push(this)
    }

    /**
     * Builds the alias class name by appending "Icon" and the theme name to the package name.
     */
    private fun iconAlias(name: String) = ComponentName(this, "$packageName.Icon$name")

    /** A spinner over [names] showing [current]; [onChoose] hears only of a different choice. */
    private fun chooser(id: Int, names: List<String>, current: String, onChoose: (String) -> Unit) {
        val spinner = findViewById<Spinner>(id)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        var shown = current
        // A saved name not in the list gives −1, which selects the first entry instead.
        spinner.setSelection(names.indexOf(current).coerceAtLeast(0))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner reports its initial selection too; comparing with shown keeps that
                // report from saving or changing anything.
                if (names[position] == shown) return
                shown = names[position]
                onChoose(shown)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
