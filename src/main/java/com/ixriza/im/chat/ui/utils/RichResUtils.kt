/*
 * Applies game-supplied strings to views. HTML is parsed in compact mode, and a background is
 * chosen by the form of its value, with Glide loading URLs into a custom view target.
 */
package com.ixriza.im.chat.ui.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/** Fills a share card from the game's values: HTML texts, and backgrounds given as a colour or an image URL. */
object RichResUtils {
    @JvmStatic
    fun setHtml(textView: TextView, html: String?) {
        // Null becomes empty text, which clears the view.
        textView.text = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_COMPACT)
    }

    /** "#RRGGBB" (or "#AARRGGBB") colours the view, a URL is loaded as its background; else the default applies. */
    @JvmStatic
    @JvmOverloads
    fun setCustomBackground(view: View, value: String?, @DrawableRes default: Int = 0) {
        when {
            // With no value and a default of 0, the view keeps its current background.
            value.isNullOrEmpty() -> if (default != 0) view.setBackgroundResource(default)
            // A colour that can't be parsed, such as "#12", gives a transparent background instead
            // of throwing.
            value.startsWith("#") -> view.setBackgroundColor(try { Color.parseColor(value) } catch (e: IllegalArgumentException) { Color.TRANSPARENT })
            else -> Glide.with(view).load(value).into(object : CustomViewTarget<View, Drawable>(view) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    view.background = resource
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // A failed load falls back to default, if one was given.
                    if (default != 0) view.setBackgroundResource(default)
                }

                // Clearing leaves the last background in place.
                override fun onResourceCleared(placeholder: Drawable?) {}
            })
        }
    }
}
