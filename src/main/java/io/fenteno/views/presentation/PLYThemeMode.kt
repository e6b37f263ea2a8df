/*
 * Maps a light, dark or system theme choice to whether dark colours apply. SYSTEM reads the night
 * bits of the system resources' ui mode.
 */
package io.fenteno.views.presentation

import android.content.res.Configuration
import android.content.res.Resources

enum class PLYThemeMode { LIGHT, DARK, SYSTEM }

/** [PLYThemeMode.SYSTEM] follows the device's night mode. */
internal fun PLYThemeMode.isDark(): Boolean = when (this) {
    PLYThemeMode.LIGHT -> false
    PLYThemeMode.DARK -> true
    PLYThemeMode.SYSTEM ->
        Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
