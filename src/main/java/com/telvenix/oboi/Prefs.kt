/*
 * Holds the preference keys and one accessor for the private SharedPreferences file named by NAME.
 * get also makes a one-time write of the call clip, and the clip readers supply default values.
 */
package com.telvenix.oboi

import android.content.Context
import android.content.SharedPreferences

/** Ключи и доступ к настройкам приложения. */
object Prefs {
    const val NAME = "oboi"
    const val SCENE = "scene"
    const val AUTO = "auto_minutes"
    const val VOICE = "voice"
    const val SMS_SOUND = "sms_sound"
    const val CALL_SOUND = "call_sound"
    const val GYRO = "gyro"

    const val CALL_CLIP = "call_clip"
    const val SMS_CLIP = "sms_clip"

    fun get(ctx: Context): SharedPreferences {
        // Every call checks the flag, so the first call overwrites any stored call clip exactly
        // once. Later values written under CALL_CLIP are kept.
        val p = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Одноразово ставим звонку freya_kosmos; флаг call_freya_v45 не даёт повторять это при каждом запуске.
        if (!p.getBoolean("call_freya_v45", false)) {
            p.edit().putString(CALL_CLIP, "freya_kosmos").putBoolean("call_freya_v45", true).apply()
        }
        return p
    }

    /**
     * The elvis only satisfies the nullable return type of getString.
     */
    fun callClip(p: SharedPreferences): String = p.getString(CALL_CLIP, "freya_kosmos") ?: "freya_kosmos"
    fun smsClip(p: SharedPreferences): String = p.getString(SMS_CLIP, "masya_kosmos") ?: "masya_kosmos"
}
