/*
 * Reads and writes one boolean under "ptz.open" in the "pano" preferences file.
 */
package com.dralelio.smartvision.ui.video

import android.content.Context

/** Раскрыт ли раздел управления PTZ; хранится в SharedPreferences. */
object PtzPref {
    /**
     * Defaults to true until set() stores a value.
     */
    fun open(ctx: Context) = ctx.getSharedPreferences("pano", Context.MODE_PRIVATE)
        .getBoolean("ptz.open", true)

    fun set(ctx: Context, v: Boolean) =
        ctx.getSharedPreferences("pano", Context.MODE_PRIVATE)
            .edit().putBoolean("ptz.open", v).apply()
}
