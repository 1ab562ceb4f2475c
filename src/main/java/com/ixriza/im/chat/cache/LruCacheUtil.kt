/*
 * Loads theme bubble images from the downloaded resource folder and turns them into nine-patch
 * drawables. The results go into one shared least-recently-used cache. A lookup returns the cached
 * drawable when there is one. Otherwise it decodes the file, checks the bitmap's nine-patch chunk
 * and caches the drawable it builds.
 */
package com.ixriza.im.chat.cache

import android.graphics.BitmapFactory
import android.graphics.NinePatch
import android.graphics.drawable.NinePatchDrawable
import android.util.LruCache
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.util.CommonUtil
import java.io.File

/** Chat theme bubbles (nine-patch images) from the downloaded resources, kept once read. */
class LruCacheUtil private constructor() {
    /**
     * Holds at most 20 drawables, each counting as one entry; when full, the least recently used
     * one is dropped first.
     */
    private val cache = LruCache<String, NinePatchDrawable>(20)

    /** The bubble in the resource folder under that file name, or null when there is none. */
    fun getNinePatchDrawable(name: String?): NinePatchDrawable? {
        if (name.isNullOrEmpty()) return null
        cache.get(name)?.let { return it }
        val file = File(ResourceManager.resourceDir(CommonUtil.getApplication()), name)
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        // A missing file, an image that cannot be decoded, or a bitmap without a valid nine-patch
        // chunk all return null here. Nothing is cached in that case, so the next call reads the
        // file again.
        val chunk = bitmap?.ninePatchChunk?.takeIf { NinePatch.isNinePatchChunk(it) } ?: return null
        return NinePatchDrawable(CommonUtil.getApplication().resources, bitmap, chunk, android.graphics.Rect(), name)
            .also { cache.put(name, it) }
    }

    companion object {
        private val INSTANCE = LruCacheUtil()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
