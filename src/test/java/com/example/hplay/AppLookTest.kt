/*
 * Checks that MainActivity's colour spinners redraw the home-screen widget and are saved, and that
 * its icon spinner enables one launcher alias out of eight. Both tests run under Robolectric with
 * native graphics, so the widget's bitmap holds real pixels. Each test opens the activity through
 * the package's launch intent and changes a spinner with choose. It then reads the widget bitmap,
 * the shared preferences or the package manager. Opening the activity a second time checks that
 * the saved choice comes back.
 */
package com.example.hplay

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLookTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs before any test builds the activity, so the startService and bindService calls made
     * during setup reach a created PlaybackService.
     */
    init { hostService() }
    /**
     * Spinner labels in item order. choose turns a name into a position with indexOf, so this
     * order has to match the spinners' entries.
     */
    private val names = listOf("Blue", "Silver", "Black", "Red", "Green", "Purple", "Golden", "Coffee")

    /**
     * Building from the launch intent means that, after an icon change, the activity is started
     * through whichever alias is enabled.
     */
    private fun open() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun choose(activity: MainActivity, id: Int, name: String) {
        activity.findViewById<Spinner>(id).setSelection(names.indexOf(name))
        // The spinner reports a new selection through posted work, so the main looper is idled
        // before the test reads the widget or the preferences.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(activity: MainActivity, id: Int) = activity.findViewById<Spinner>(id).selectedItem

    @Test
    fun choosingColoursRedrawsTheWidget() {
        val manager = AppWidgetManager.getInstance(app)
        // The widget is created before the activity opens, so a widget already exists to redraw
        // when colours are chosen.
        val id = shadowOf(manager).createWidget(HplayWidget::class.java, R.layout.widget_hplay)
        val activity = open()
        assertEquals("Blue", shown(activity, R.id.body))
        choose(activity, R.id.body, "Red")
        choose(activity, R.id.wheel, "Green")

        val face = ((shadowOf(manager).getViewFor(id) as ImageView).drawable as BitmapDrawable).bitmap
        // Both samples use the middle column: three pixels below the top for the body and four
        // above the bottom for the wheel. Each assert needs only one channel to beat the other by
        // more than 60, not an exact colour.
        val body = face.getPixel(face.width / 2, 3)
        val wheel = face.getPixel(face.width / 2, face.height - 4)
        assertTrue(Integer.toHexString(body), Color.red(body) > Color.green(body) + 60)
        assertTrue(Integer.toHexString(wheel), Color.green(wheel) > Color.red(wheel) + 60)

        // Opening the screen again shows the saved colours and keeps them.
        val again = open()
        assertEquals("Red", shown(again, R.id.body))
        assertEquals("Green", shown(again, R.id.wheel))
        // The body colour is saved under the key "body" as the chosen name.
        assertEquals("Red", app.getSharedPreferences(HplayWidget.PREFS, 0).getString("body", null))
    }

    @Test
    fun choosingAnIconEnablesThatAliasAlone() {
        val activity = open()
        assertEquals("Blue", shown(activity, R.id.icon))
        choose(activity, R.id.icon, "Golden")
        val pm = app.packageManager
        // Each of the eight IconX aliases must be enabled exactly when X is Golden. The name is
        // the failure message.
        for (n in names) assertEquals(n, n == "Golden",
            pm.getComponentEnabledSetting(ComponentName(app, "com.example.hplay.Icon$n")) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        // The launch intent now resolves to the Golden alias.
        assertEquals("com.example.hplay.IconGolden", pm.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        assertEquals("Golden", shown(open(), R.id.icon))
    }
}
