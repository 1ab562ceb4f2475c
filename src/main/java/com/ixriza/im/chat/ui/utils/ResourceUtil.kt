/*
 * Resolves resources against the application context from CommonUtil. The by-name getters look the
 * id up first and return the caller's default (or 0f) when the app does not define the resource.
 */
package com.ixriza.im.chat.ui.utils

import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.ixriza.im.util.CommonUtil

/** The app's resources, also by name for those a game may leave out. */
object ResourceUtil {
    private val app get() = CommonUtil.getApplication()

    /** The id of the resource of that name and type, or 0 when the app has none. */
    @JvmStatic
    fun getIdentifier(name: String, type: String): Int = app.resources.getIdentifier(name, type, app.packageName)

    @JvmStatic
    fun getString(id: Int): String = app.getString(id)

    @JvmStatic
    fun getColor(id: Int): Int = ContextCompat.getColor(app, id)

    @JvmStatic
    fun getDimen(id: Int): Int = app.resources.getDimensionPixelSize(id)

    @JvmStatic
    fun getDimen(name: String, default: Number): Number =
        getIdentifier(name, "dimen").takeIf { it != 0 }?.let { app.resources.getDimension(it) } ?: default

    /** A float resource (item of type dimen, format float), 0 when there is none. */
    @JvmStatic
    fun getFloat(name: String): Float = getIdentifier(name, "dimen").takeIf { it != 0 }
        ?.let { TypedValue().apply { app.resources.getValue(it, this, true) }.float } ?: 0f

    @JvmStatic
    fun getBoolean(name: String, default: Boolean): Boolean =
        getIdentifier(name, "bool").takeIf { it != 0 }?.let { app.resources.getBoolean(it) } ?: default
}
