/*
 * Keeps the appearance and language choices in one private SharedPreferences file. Getters read on
 * every call, and setters write with apply, which updates the in-memory copy at once and persists
 * in the background.
 */
package app.brivano.ui

import android.content.Context

/** Persisted UI preferences (appearance + language). */
object UiPrefs {
    private const val PREFS = "brivano.ui"

    fun appearance(context: Context): Appearance {
        val key = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("appearance", "system")
        // A missing or unrecognised stored key falls back to System.
        return Appearance.entries.firstOrNull { it.key == key } ?: Appearance.System
    }

    fun setAppearance(context: Context, value: Appearance) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("appearance", value.key).apply()
    }

    /** Stored language tag; empty string means "follow the system language". */
    fun language(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("language", "") ?: ""

    /**
     * Storing an empty tag restores following the device language.
     */
    fun setLanguage(context: Context, tag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("language", tag).apply()
    }
}
