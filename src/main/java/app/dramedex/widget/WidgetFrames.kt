/*
 * Keeps widget face frames as per-pose PNG files in a widget folder under the app's files
 * directory, and serves them back as downscaled bitmaps from an in-memory cache. save checks and
 * writes frames, then bumps the frame version in WidgetStore. bitmap compares that version with
 * cacheVersion and clears the cache when they differ, so the next read after a save decodes from
 * disk again. Both methods are synchronized on the object, so they never touch the cache or files
 * at the same time. resId supplies the bundled drawable for a pose.
 */
package app.dramedex.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.dramedex.R
import java.io.File

/**
 * On-disk Bloub face frames, stored as filesDir/widget/<pose>.png, plus the bundled
 * default widget frames in res/drawable/widget_bloub_*.
 */
object WidgetFrames {
    private const val DIR = "widget"
    /**
     * Cap on the longer side, in pixels, of any bitmap that bitmap returns.
     */
    private const val MAX_PX = 192

    private val cache = HashMap<String, Bitmap>()
    /**
     * Starts at -1, so the first bitmap call clears the cache and records the stored version,
     * unless that version is also -1.
     */
    private var cacheVersion = -1

    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR)
    fun file(ctx: Context, pose: String): File = File(dir(ctx), "$pose.png")

    /** Bundled android/res frame id for a pose. */
    fun resId(pose: String): Int = when (pose) {
        // Any pose that isn't listed falls back to the idle drawable.
        WidgetLogic.POSE_IDLE -> R.drawable.widget_bloub_idle
        "blink" -> R.drawable.widget_bloub_blink
        "tickle" -> R.drawable.widget_bloub_tickle
        "pet" -> R.drawable.widget_bloub_pet
        "squish" -> R.drawable.widget_bloub_squish
        "rare" -> R.drawable.widget_bloub_rare
        else -> R.drawable.widget_bloub_idle
    }

    /**
     * Persist extracted frames. Only poses the widget understands are written;
     * each file is decodability-checked before an atomic rename so a corrupt frame
     * can never shadow a good one. Bumps the frame version afterwards.
     */
    @Synchronized
    fun save(ctx: Context, frames: Map<String, ByteArray>): Int {
        val d = dir(ctx)
        if (!d.exists()) d.mkdirs()
        var saved = 0
        for ((pose, bytes) in frames) {
            // Only names in WidgetLogic.POSES are written; any other key in the map is silently
            // skipped.
            if (pose !in WidgetLogic.POSES) continue
            // Decoding bounds only reads the image header without allocating pixels; a width or
            // height that isn't positive means the bytes won't decode, so the pose is skipped and
            // any existing file stays in place.
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
            if (probe.outWidth <= 0 || probe.outHeight <= 0) continue
            val tmp = File(d, "$pose.png.tmp")
            tmp.writeBytes(bytes)
            // The temp file is renamed over the target; if the rename fails, the temp file is
            // deleted, the old frame is kept and saved isn't incremented.
            if (tmp.renameTo(file(ctx, pose))) saved++ else tmp.delete()
        }
        // The version is bumped even when nothing was saved, which still forces the next bitmap
        // call to clear its cache.
        WidgetStore.bumpFramesVersion(ctx)
        return saved
    }

    /**
     * The saved frame for a pose, or null when none is stored or it can't be decoded.
     * Decoded with a downscale so RemoteViews never receives an oversized bitmap;
     * the cache invalidates whenever the frame version changes.
     */
    @Synchronized
    fun bitmap(ctx: Context, pose: String): Bitmap? {
        val v = WidgetStore.framesVersion(ctx)
        if (v != cacheVersion) { cache.clear(); cacheVersion = v }
        cache[pose]?.let { return it }
        val f = file(ctx, pose)
        if (!f.exists()) return null
        val bmp = runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
            ?: return null
        val scaled = if (bmp.width > MAX_PX || bmp.height > MAX_PX) {
            // The scale keeps the aspect ratio, e.g. 384x256 gives s=0.5 and 192x128, while
            // 200x100 gives s=0.96 and 192x96.
            val s = MAX_PX.toFloat() / maxOf(bmp.width, bmp.height)
            Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
        } else bmp
        // Only the scaled result is cached, keyed by pose, until the next version change.
        cache[pose] = scaled
        return scaled
    }

}
