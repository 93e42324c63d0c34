/*
 * Draws the home-screen widget as one bitmap of a player face and delivers it to every bound
 * instance through RemoteViews. The app persists colour names with saveColours and caches album
 * art with saveArt, then calls push, which runs draw for each widget id. draw reads only that
 * persisted state, sizes a bitmap from the widget's reported minimum size, has renderFace paint
 * it, and attaches a tap intent that opens the app. Saving must therefore come before push, or the
 * redraw shows the previous look. Every public entry point catches and logs its own exceptions.
 */
package com.example.hplay

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.JvmStatic

/**
 * Home-screen widget that renders the player face (body, wheel and album art screen) as one
 * bitmap in the saved body/wheel colours. Tap opens the app.
 */
class HplayWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each instance is drawn separately because each may report a different size.
        for (id in ids) draw(ctx, mgr, id)
    }
    /**
     * A resize changes the minimum width and height that draw reads, so the face is redrawn to
     * fit.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, options: Bundle?) = draw(ctx, mgr, id)

    companion object {
        private const val TAG = "HplayWidget"
        internal const val PREFS = "hplay_widget"
        private const val ART = "widget_art.png"

        private const val R_TILE = 0.055f      // tile corner radius (fraction of width)
        private const val R_SCREEN = 0.028f    // screen corner radius (fraction of width)
        private const val GAP = 0.022f         // gap between screen and wheel crest (fraction of height)
        private const val PEEK = 0.155f        // wheel hill height (fraction of height)
        private const val PAD = 0.042f         // screen inset (fraction of width)
        private const val WHEEL_R = 1.0f       // wheel radius = W (flatter arc)

        // Four-stop vertical gradients for the body and the wheel, keyed by colour name.
        private val BODIES = mapOf(
                "Blue" to intArrayOf(0xFF2F8DE4.toInt(), 0xFF1B6FD0.toInt(), 0xFF0F4FA8.toInt(), 0xFF0A3A85.toInt()),
                "Silver" to intArrayOf(0xFFF4F5F7.toInt(), 0xFFD9DCE0.toInt(), 0xFFBABFC6.toInt(), 0xFF989EA7.toInt()),
                "Black" to intArrayOf(0xFF4C4F56.toInt(), 0xFF34373D.toInt(), 0xFF212429.toInt(), 0xFF121417.toInt()),
                "Red" to intArrayOf(0xFFE8564A.toInt(), 0xFFD23A30.toInt(), 0xFFA82217.toInt(), 0xFF7C140B.toInt()),
                "Green" to intArrayOf(0xFF5FC46A.toInt(), 0xFF3AA94B.toInt(), 0xFF238234.toInt(), 0xFF155F23.toInt()),
                "Purple" to intArrayOf(0xFFA06AE0.toInt(), 0xFF8449C9.toInt(), 0xFF6330A4.toInt(), 0xFF48207C.toInt()),
                "Golden" to intArrayOf(0xFFF8E3A0.toInt(), 0xFFDCAE33.toInt(), 0xFF8E6112.toInt(), 0xFF2C1C04.toInt()),
                "Coffee" to intArrayOf(0xFFEDDBC0.toInt(), 0xFFC9A271.toInt(), 0xFF8A5E34.toInt(), 0xFF3A2313.toInt()),
        )
        // Same keys as BODIES; draw falls back to the Blue entry of either map for a name that is
        // missing.
        private val WHEELS = mapOf(
                "Blue" to intArrayOf(0xFF3B63D8.toInt(), 0xFF2C4FC4.toInt(), 0xFF2140AC.toInt(), 0xFF182F8C.toInt()),
                "Silver" to intArrayOf(0xFFF6F7F9.toInt(), 0xFFE7E9ED.toInt(), 0xFFD4D7DC.toInt(), 0xFFBFC3CA.toInt()),
                "Black" to intArrayOf(0xFF3B3E45.toInt(), 0xFF2C2F35.toInt(), 0xFF1F2227.toInt(), 0xFF141619.toInt()),
                "Red" to intArrayOf(0xFFC9382E.toInt(), 0xFFAB2A21.toInt(), 0xFF8C1F17.toInt(), 0xFF6C140D.toInt()),
                "Green" to intArrayOf(0xFF38A44A.toInt(), 0xFF2C8C3C.toInt(), 0xFF1F6E2E.toInt(), 0xFF145020.toInt()),
                "Purple" to intArrayOf(0xFF7E46C4.toInt(), 0xFF6836A8.toInt(), 0xFF52288A.toInt(), 0xFF3C1D67.toInt()),
                "Golden" to intArrayOf(0xFF454038.toInt(), 0xFF322E28.toInt(), 0xFF221F1A.toInt(), 0xFF12100D.toInt()),
                "Coffee" to intArrayOf(0xFF3D2C1E.toInt(), 0xFF2B1E14.toInt(), 0xFF1C130C.toInt(), 0xFF0E0906.toInt()),
        )

        /** Re-draw all bound instances from the latest saved state. */
        @JvmStatic
        fun push(ctx: Context) {
            // Exceptions are logged and swallowed, so callers in the activity never fail because a
            // redraw failed.
            try {
                val mgr = AppWidgetManager.getInstance(ctx)
                val ids = mgr.getAppWidgetIds(ComponentName(ctx, HplayWidget::class.java))
                for (id in ids) draw(ctx, mgr, id)
            } catch (e: Exception) {
                Log.d(TAG, "push failed: $e")
            }
        }

        @JvmStatic
        fun saveState(ctx: Context, playing: Boolean, position: Long, duration: Long) {
            // Stores the play flag, position, duration and the time of this write under "at";
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("playing", playing).putLong("pos", position).putLong("dur", duration)
                    .putLong("at", System.currentTimeMillis()).apply()
        }

        /** Persist the body and wheel colour names so every widget instance draws the same look. */
        @JvmStatic
        fun saveColours(ctx: Context, body: String, wheel: String) {
            // Because apply updates the in-memory copy immediately, a push right after this call
            // already draws the new colours.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("body", body).putString("wheel", wheel).apply()
        }

        /**
         * Caches the album art to private storage for the next redraw; a null art removes the
         * cached file so the widget shows a plain screen.
         */
        @JvmStatic
        fun saveArt(ctx: Context, art: Bitmap?) {
            try {
                val f = File(ctx.cacheDir, ART)
                if (art == null) {
                    // Deleting the file is how draw learns there is no art: it checks only whether
                    // the file exists.
                    f.delete()
                    return
                }
                // PNG is lossless, so the quality argument has no effect; use closes the stream
                // even when compress throws.
                FileOutputStream(f).use { art.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: Exception) {
                Log.d(TAG, "saveArt failed: $e")
            }
        }

        // Builds one widget's face from persisted state and replaces that widget's whole view; any
        // failure only logs, leaving the previous face in place.
        private fun draw(ctx: Context, mgr: AppWidgetManager, id: Int) {
            try {
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val opts = mgr.getAppWidgetOptions(id)
                // Sizes are minimum sizes in dp, default 140 when the launcher reports none, and
                // never below 80.
                val wDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 140).coerceAtLeast(80)
                val hDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 140).coerceAtLeast(80)
                val density = ctx.resources.displayMetrics.density
                var w = (wDp * density).toInt()
                var h = (hDp * density).toInt()
                val maxPx = 400f
                // Scales both sides by the same factor so the aspect ratio holds; for example
                // 200×180 dp at density 2.75 gives 550×495 px, s = 400/550 ≈ 0.727, and the result
                // is 400×360.
                if (w > maxPx || h > maxPx) {   // cap to bound bitmap memory
                    val s = maxPx / maxOf(w, h)
                    w = (w * s).toInt()
                    h = (h * s).toInt()
                }
                val body = p.getString("body", "Blue") ?: "Blue"
                // With no saved wheel colour, the wheel matches the body.
                val wheel = p.getString("wheel", body) ?: body
                // Album art cached by saveArt(); absent → renderFace draws a plain screen.
                val art = (try {
                    // decodeFile returns null for a file it cannot decode, which also yields the
                    // plain screen.
                    File(ctx.cacheDir, ART).let { if (it.exists()) BitmapFactory.decodeFile(it.absolutePath) else null }
                } catch (e: Exception) { null })
                val face = renderFace(w, h, BODIES[body] ?: BODIES["Blue"]!!, WHEELS[wheel] ?: WHEELS["Blue"]!!, art)

                val rv = RemoteViews(ctx.packageName, R.layout.widget_hplay)
                rv.setImageViewBitmap(R.id.w_face, face)
                rv.setContentDescription(R.id.w_face, "Open Hplay")
                // openApp can return null when the package has no launch intent; then the face has
                // no tap action.
                rv.setOnClickPendingIntent(R.id.w_face, openApp(ctx))
                mgr.updateAppWidget(id, rv)
            } catch (e: Exception) {
                Log.d(TAG, "draw failed: $e")
            }
        }

        private fun openApp(ctx: Context): PendingIntent? {
            val mainIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
            // Request code 0 with the same intent yields one shared PendingIntent for all
            // instances; the immutable flag is required for PendingIntents on Android 12 and
            // later.
            return PendingIntent.getActivity(ctx, 0, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // Paints back to front: body gradient, sheen, the wheel clipped to the tile with its
        // outline, the screen shadow, the screen content and finally the rim, so each later layer
        // covers the earlier ones.
        private fun renderFace(w: Int, h: Int, body: IntArray, wheel: IntArray, art: Bitmap?): Bitmap {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val fw = w.toFloat(); val fh = h.toFloat()
            val rTile = fw * R_TILE
            val whole = RectF(0f, 0f, fw, fh)
            // phone body (4-stop gradient)
            p.shader = LinearGradient(0f, 0f, 0f, fh, body, floatArrayOf(0f, .34f, .72f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(whole, rTile, rTile, p)
            // subtle top-left sheen
            p.shader = RadialGradient(fw * .34f, fh * .26f, fw * .72f, 0x26FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
            c.drawRoundRect(whole, rTile, rTile, p)
            p.shader = null
            // wheel (4-stop curve, clipped to tile) — rendered first so the screen draws on top
            val m = fw * PAD
            val wheelR = fw * WHEEL_R
            val wheelTop = fh - fh * PEEK               // hill crest y
            val clip = Path()
            clip.addRoundRect(whole, rTile, rTile, Path.Direction.CW)
            // The wheel circle is wider than the tile, so the rounded-tile clip keeps it inside
            // the corners; restore removes the clip before the screen is drawn.
            c.save(); c.clipPath(clip)
            // The circle's top lands exactly on wheelTop whatever its radius; for h = 360,
            // wheelTop = 360 − 55.8 = 304.2 and the centre lies one radius below it.
            val wheelCy = wheelTop + wheelR             // put the hill at `wheelTop` (independent of W)
            p.shader = LinearGradient(0f, wheelCy - wheelR, 0f, wheelCy + wheelR,
                    wheel, floatArrayOf(0f, .34f, .72f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(fw / 2, wheelCy, wheelR, p)
            p.shader = null
            // wheel outline: dark on a light wheel, light on a dark one
            val topColour = wheel[0]
            // Weights the red, green and blue channels of the wheel's top colour by luminance
            // coefficients and calls it bright above 150 of 255.
            val bright = (((topColour shr 16) and 0xFF) * 0.2126f + ((topColour shr 8) and 0xFF) * 0.7152f + (topColour and 0xFF) * 0.0722f) > 150
            p.style = Paint.Style.STROKE
            // Stroke widths scale with width but never drop under one pixel.
            p.strokeWidth = maxOf(1f, fw * 0.004f)
            p.color = if (bright) 0x2E000000 else 0x22FFFFFF
            c.drawCircle(fw / 2, wheelCy, wheelR, p)
            p.style = Paint.Style.FILL
            c.restore()

            // screen sits above the hill
            val sx = m; val sy = m
            val ex = fw - m
            // For a 400×360 face: m = 16.8, wheelTop = 304.2, the gap is 7.92, so sH = 304.2 −
            // 7.92 − 16.8 = 279.48.
            val sH = (wheelTop - fh * GAP) - sy          // bottom never dips below the hill crest
            // drop shadow (screen-on-phone depth)
            p.color = 0xFF090B10.toInt()
            val s = fw * 0.012f
            // The shadow extends s beyond the screen on every side, so it shows only as a dark
            // border around the content.
            c.drawRoundRect(RectF(sx - s, sy - s, ex + s, sy + sH + s), fw * 0.04f, fw * 0.04f, p)
            val iw = (fw - m * 2).toInt(); val ih = sH.toInt()
            // On a very short face sH can reach zero or less; the screen is then skipped, since a
            // bitmap needs positive dimensions.
            if (iw > 0 && ih > 0) {
                val content = if (art != null) {
                    coverCrop(art, iw, ih)   // album art cropped to fill
                } else {
                    Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(0xFF0C0F14.toInt()) }
                }
                // The rounded copy lands at the screen's top-left inset; its width fw − 2m matches
                // ex − sx.
                c.drawBitmap(roundCorners(content, fw * R_SCREEN), sx, sy, null)
            }
            // phone rim
            p.style = Paint.Style.STROKE
            p.strokeWidth = maxOf(1f, fw * 0.005f)
            p.color = 0x46000000
            // Insetting by half the stroke keeps the whole rim line inside the bitmap instead of
            // half of it being cut off at the edges.
            val half = p.strokeWidth / 2f
            c.drawRoundRect(RectF(half, half, fw - half, fh - half), rTile, rTile, p)
            return bmp
        }

        // Scales the source by the larger of the two ratios so it covers the target, centres it
        // and lets the overflow fall outside; a 300×300 image into 366×279 scales by 1.22 to
        // 366×366, with t = −43, trimming 43 px from the top and from the bottom.
        private fun coverCrop(src: Bitmap, w: Int, h: Int): Bitmap {
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val s = maxOf(w.toFloat() / src.width, h.toFloat() / src.height)
            val dw = (src.width * s).toInt(); val dh = (src.height * s).toInt()
            val l = (w - dw) / 2; val t = (h - dh) / 2
            c.drawBitmap(src, null, Rect(l, t, (w + dw) / 2, (h + dh) / 2),
                    Paint(Paint.FILTER_BITMAP_FLAG))
            return out
        }

        // Paints an opaque rounded rectangle as a mask, then draws the source with SRC_IN so only
        // pixels inside the mask survive and the corners stay transparent.
        private fun roundCorners(src: Bitmap, r: Float): Bitmap {
            val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.color = 0xFFFFFFFF.toInt()
            c.drawRoundRect(RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), r, r, p)
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            c.drawBitmap(src, 0f, 0f, p)
            return out
        }
    }
}
