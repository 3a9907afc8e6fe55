/*
 * Keeps one on/off flag in shared preferences and mirrors it in a StateFlow for observers. init
 * loads the stored value, false if none; the flow reads false until init runs.
 */
package garberex.neolink

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DolbyAtmosManager {
    private const val PREFS_NAME = "neo_music_prefs"
    private const val KEY_DOLBY_ENABLED = "dolby_enabled"
    
    // Holds the current enabled state globally
    private val _isEnabled = MutableStateFlow(false)
    val isEnabled: StateFlow<Boolean> = _isEnabled

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _isEnabled.value = prefs.getBoolean(KEY_DOLBY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes in the background, while the flow changes at once.
        prefs.edit().putBoolean(KEY_DOLBY_ENABLED, enabled).apply()
        _isEnabled.value = enabled
    }
}
