/*
 * Lays each custom view out at 100×100 and draws it onto a Canvas subclass that records what the
 * view asks of it. For RoundedCornerImageView it records the clip path, and for ImStrokeTextView
 * it records the stroke paints and x positions of the text. Attributes come from Robolectric's
 * attribute-set builder, so the views read them as they would from XML.
 */
package com.ixriza.im.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.view.View
import com.ixriza.chat.res.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Measures with EXACTLY 100 in both directions and lays out at the origin, so the recorded
     * geometry has known bounds.
     */
    private fun <T : View> layout(view: T) = view.apply {
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 100)
    }

    @Test
    fun roundedCornerImageViewClipsByItsRadiusAttribute() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.radius, "30px").build()
        val clips = ArrayList<Region>()
        layout(RoundedCornerImageView(context, attrs)).draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun clipPath(path: Path): Boolean {
                // Turns each clip path into a Region bounded by the view, so single points can be
                // tested with contains.
                clips += Region().apply { setPath(path, Region(0, 0, 100, 100)) }
                return super.clipPath(path)
            }
        })
        // (50,50) is the centre and must be inside. (4,4) lies about 36.8 px from the corner
        // centre (30,30), so a 30 px radius cuts it off.
        assertTrue(clips.single().contains(50, 50))
        // a 5 dp corner would take in (4, 4)
        assertFalse(clips.single().contains(4, 4))
    }

    @Test
    fun strokeTextViewOutlinesTheTextWithItsAttributes() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.imStrokeColor, "#FF00FF00").addAttribute(R.attr.imStrokeWidth, "6px").build()
        val strokes = ArrayList<Paint>()
        layout(ImStrokeTextView(context, attrs).apply { text = "Hi" }).draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // The Paint is copied because the same object can be altered after this call
                // returns; the copy keeps this call's colour and width.
                if (paint.style == Paint.Style.STROKE) strokes += Paint(paint)
                super.drawText(text, x, y, paint)
            }
        })
        // #FF00FF00 is opaque green, equal to Color.GREEN. single() also asserts that exactly one
        // stroke pass was drawn.
        assertEquals(Color.GREEN, strokes.single().color)
        assertEquals(6f, strokes.single().strokeWidth)
    }

    @Test
    fun strokeTextViewOutlineStartsAfterThePadding() {
        val xs = ArrayList<Float>()
        layout(ImStrokeTextView(context).apply { text = "Hi"; setPadding(20, 0, 0, 0) }).draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                if (paint.style == Paint.Style.STROKE) xs += x
                super.drawText(text, x, y, paint)
            }
        })
        // With a left padding of 20, the one stroke pass must start at x = 20 rather than 0.
        assertEquals(listOf(20f), xs)
    }
}
