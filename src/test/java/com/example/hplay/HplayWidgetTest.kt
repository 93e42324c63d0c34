/*
 * Checks that the widget provider draws its face as one bitmap in an ImageView, sized from the
 * widget's dp size times the display density. It also checks that the face is redrawn when the
 * host reports new options, that saved art or a plain screen is shown, and that a tap opens the
 * app. The widget id is created in a field, so each test gets a fresh widget. Art is written with
 * saveArt, and nothing changes on screen until push redraws.
 */
package com.example.hplay

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HplayWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val id = shadowOf(manager).createWidget(HplayWidget::class.java, R.layout.widget_hplay)
    private fun view() = shadowOf(manager).getViewFor(id) as ImageView
    private fun face() = (view().drawable as BitmapDrawable).bitmap
    /**
     * Samples the middle column one third of the way down, where the art or the plain screen
     * shows.
     */
    private fun screenCentre() = face().let { it.getPixel(it.width / 2, it.height / 3) }

    @Test
    fun drawsAtTheWidgetSizeAndRedrawsOnResize() {
        val density = app.resources.displayMetrics.density
        // The default size is 140 dp wide, so at density 1 the bitmap is 140 pixels wide.
        assertEquals((140 * density).toInt(), face().width)
        assertEquals(0xFF0C0F14.toInt(), screenCentre())  // no art: a plain screen

        // The host resizes the widget and tells the provider of its new options.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        }
        // Storing the options alone is not relied on. The test also delivers
        // ACTION_APPWIDGET_OPTIONS_CHANGED with the same bundle to the provider's onReceive, which
        // triggers the redraw.
        manager.updateAppWidgetOptions(id, options)
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        // At density 1, 200 by 100 dp gives a 200 by 100 pixel bitmap.
        assertEquals((200 * density).toInt(), face().width)
        assertEquals((100 * density).toInt(), face().height)
    }

    @Test
    fun showsTheSavedArtAndOpensTheApp() {
        // A 10 by 10 red bitmap must fill the sampled centre exactly, so the art is scaled across
        // the face.
        HplayWidget.saveArt(app, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        HplayWidget.push(app)
        assertEquals(Color.RED, screenCentre())
        // Saving null clears the art, and the next push brings back the plain screen.
        HplayWidget.saveArt(app, null)
        HplayWidget.push(app)
        assertEquals(0xFF0C0F14.toInt(), screenCentre())

        // A tap on the face must start the same component as the package's launch intent.
        view().performClick()
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component,
            shadowOf(app).nextStartedActivity.component)
    }
}
