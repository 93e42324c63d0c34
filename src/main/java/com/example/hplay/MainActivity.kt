package com.example.hplay

import android.content.ComponentName
import android.content.pm.PackageManager

// Colour themes available for the app icon.
private val ICON_THEMES = listOf("Blue", "Silver", "Black", "Red", "Green", "Purple")
// Special icons mapped to the (theme name, text style) pair that generates them.
internal val ICON_SPECIALS = mapOf("Golden" to ("Golden" to "Black"), "Coffee" to ("Coffee" to "Black"))

/**
 * The default state means no runtime override has been set, so the manifest's enabled flag
 * decides.
 */
private fun isOn(pm: PackageManager, c: ComponentName, manifestEnabled: Boolean): Boolean =
    when (pm.getComponentEnabledSetting(c)) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
        else -> manifestEnabled
    }
