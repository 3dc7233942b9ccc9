/*
 * Draws every instance of the Dramedex home-screen widget as RemoteViews and pushes them through
 * AppWidgetManager. update and updateAll read the synced settings and the stored line from
 * WidgetStore, let WidgetLogic pick the mode, and pass everything to build. build either packs all
 * three size variants together (API 31 and up) or picks one through kindFor. fill styles each
 * variant and wires its click targets: activity PendingIntents for the chat and test deep links,
 * and a broadcast back to DramedexWidgetProvider when the mode reacts to taps.
 */
package app.dramedex.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import app.dramedex.MainActivity
import app.dramedex.R

/**
 * The single place a Dramedex widget is drawn, in a small, a wide and a large layout.
 */
object WidgetRenderer {

    /** Layout variants, chosen by the size the widget gets. */
    private enum class Kind(val layout: Int) {
        SMALL(R.layout.widget_small), WIDE(R.layout.widget_wide), LARGE(R.layout.widget_large),
    }

    /**
     * Action of the broadcast that poke() builds; the widget id travels both in the data URI and
     * in EXTRA_APPWIDGET_ID.
     */
    const val ACTION_POKE: String = "app.dramedex.widget.POKE"

    /**
     * FLAG_IMMUTABLE keeps the launcher from changing the intents, and FLAG_UPDATE_CURRENT lets a
     * redraw replace the extras of a PendingIntent already registered under the same request code.
     */
    private val PENDING_FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * Every widget id currently placed for DramedexWidgetProvider; an empty array means nothing is on
     * any home screen.
     */
    fun ids(ctx: Context): IntArray =
        AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, DramedexWidgetProvider::class.java))

    /**
     * Redraws every placed widget with the given pose and the stored line, never the tap reaction.
     */
    fun updateAll(ctx: Context, pose: String = WidgetLogic.POSE_IDLE) {
        val mgr = AppWidgetManager.getInstance(ctx)
        ids(ctx).forEach { update(ctx, mgr, it, pose) }
    }

    fun update(ctx: Context, mgr: AppWidgetManager, id: Int, pose: String, tickleLine: Boolean = false) {
        // Any exception is dropped, so one widget that fails to update does not stop updateAll
        // from reaching the rest.
        try { mgr.updateAppWidget(id, build(ctx, id, mgr.getAppWidgetOptions(id), pose, tickleLine)) }
        catch (_: Exception) {}
    }

    /**
     * @param tickleLine show the tap reaction instead of the stored line, when the mode reacts to taps.
     */
    fun build(ctx: Context, id: Int, options: Bundle?, pose: String, tickleLine: Boolean): RemoteViews {
        val s = WidgetStore.synced(ctx)
        // The mode depends on the synced input and the current wall-clock time, so the same stored
        // state can render differently later.
        val mode = WidgetLogic.mode(s.input, System.currentTimeMillis())
        val stored = WidgetStore.memory(ctx).line
        // An empty line, or in calm and signed-out modes a line from another mode, falls back to
        // the mode's first line.
        val line =
            if (stored.isEmpty() || (stored !in WidgetLogic.linesFor(mode) &&
                    (mode == WidgetLogic.Mode.CALM || mode == WidgetLogic.Mode.SIGNED_OUT))
            ) WidgetLogic.linesFor(mode).first()
            else stored
        // The fixed tap-reaction text replaces the line only when the caller asks for it and the
        // mode reacts to taps; otherwise the request is ignored.
        val shown = if (tickleLine && WidgetLogic.tapReacts(mode)) WidgetLogic.TICKLE else line

        // May be null, in which case fill falls back to the pose's drawable resource.
        val bitmap = WidgetFrames.bitmap(ctx, pose)

        // From API 31 all three sizes are packed into one view and the launcher picks; before that
        // one layout is chosen from the options bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Sizes are in dp. A 120x120 cell gets SMALL, and a 250x110 cell gets WIDE, because it
            // is too short for LARGE.
            return RemoteViews(
                mapOf(
                    SizeF(100f, 100f) to buildViews(ctx, id, s, mode, shown, pose, bitmap, Kind.SMALL),
                    SizeF(230f, 100f) to buildViews(ctx, id, s, mode, shown, pose, bitmap, Kind.WIDE),
                    SizeF(170f, 170f) to buildViews(ctx, id, s, mode, shown, pose, bitmap, Kind.LARGE),
                ),
            )
        }
        // Before API 31 only one layout is sent, so a later resize needs a fresh build to switch
        // variants.
        return buildViews(ctx, id, s, mode, shown, pose, bitmap, kindFor(ctx, options))
    }

    private fun buildViews(
        ctx: Context, id: Int, s: WidgetStore.Synced, mode: WidgetLogic.Mode,
        line: String, pose: String, bitmap: Bitmap?, kind: Kind,
    ): RemoteViews {
        val rv = RemoteViews(ctx.packageName, kind.layout)
        fill(ctx, rv, kind, id, s, mode, line, pose, bitmap)
        return rv
    }

    /** The cell a launcher actually gives us, read off this widget's own options bundle. */
    private fun kindFor(ctx: Context, o: Bundle?): Kind {
        // With no options bundle there is no size to read, so the smallest layout is the safe
        // default.
        if (o == null) return Kind.SMALL
        val portrait = ctx.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        // Portrait reads the minimum width and the maximum height, and landscape the reverse,
        // matching how the launcher reports the cell in each orientation.
        val w = o.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val h = o.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        // LARGE is tested first, so a 250x200 cell is LARGE rather than WIDE. A 200x100 cell meets
        // neither rule and is SMALL.
        return when {
            w >= 170 && h >= 170 -> Kind.LARGE
            w >= 230 -> Kind.WIDE
            else -> Kind.SMALL
        }
    }

    private fun fill(
        ctx: Context, rv: RemoteViews, kind: Kind, id: Int, s: WidgetStore.Synced,
        mode: WidgetLogic.Mode, line: String, pose: String, bitmap: Bitmap?,
    ) {
        // Light and dark use fixed palettes; any other theme keeps the layout's own resources.
        val palette = when (s.theme) {
            "light" -> LIGHT
            "dark" -> DARK
            else -> null
        }
        // For any other theme nothing is set here, so the layout's own resources, and any
        // night-mode variants they have, decide the look.
        if (palette != null) {
            rv.setInt(R.id.widget_card, "setBackgroundResource", palette.card)
            rv.setInt(R.id.widget_bubble, "setBackgroundResource", palette.cloud)
            rv.setInt(R.id.widget_dot_big, "setBackgroundResource", palette.dot)
            rv.setInt(R.id.widget_dot_small, "setBackgroundResource", palette.dot)
            rv.setTextColor(R.id.widget_line, palette.text)
            // Only WIDE and LARGE style the test chip, which matches the early return for SMALL
            // further down.
            if (kind != Kind.SMALL) {
                rv.setInt(R.id.widget_test, "setBackgroundResource", palette.chip)
                rv.setTextColor(R.id.widget_test_text, palette.chipText)
                rv.setImageViewResource(R.id.widget_test_chevron, palette.chevron)
            }
        }

        rv.setTextViewText(R.id.widget_line, line)
        // A rendered frame wins over the static drawable for the same pose.
        if (bitmap != null) rv.setImageViewBitmap(R.id.widget_bloub, bitmap)
        else rv.setImageViewResource(R.id.widget_bloub, WidgetFrames.resId(pose))

        // The card and the bubble open the chat; the character does too unless taps react.
        val open = open(ctx, id, slot = 0, uri = "dramedex://chat")
        rv.setOnClickPendingIntent(R.id.widget_card, open)
        rv.setOnClickPendingIntent(R.id.widget_bubble, open)
        rv.setOnClickPendingIntent(R.id.widget_bloub, if (WidgetLogic.tapReacts(mode)) poke(ctx, id) else open)

        // SMALL layouts get no test pill, so nothing below applies to them.
        if (kind == Kind.SMALL) return
        // A null, empty or whitespace-only slug counts as having no test.
        val hasTest = !s.testSlug.isNullOrBlank()
        val show = WidgetLogic.showsTest(mode, hasTest)
        rv.setViewVisibility(R.id.widget_test, if (show) View.VISIBLE else View.GONE)
        if (show) {
            rv.setTextViewText(R.id.widget_test_text, WidgetLogic.testLabel(s.testTitle, s.showTestName))
            // The test pill deep-links to the test.
            rv.setOnClickPendingIntent(R.id.widget_test, open(ctx, id, slot = 1, uri = "dramedex://test/${Uri.encode(s.testSlug)}"))
        }
    }

    /** Request codes are spaced by 4 per widget so each click target keeps its own PendingIntent. */
    private fun open(ctx: Context, id: Int, slot: Int, uri: String): PendingIntent {
        // setClass makes the intent explicit to MainActivity, which then reads the deep link from
        // its data URI.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // For widget id 7 the chat gets request code 28 and the test gets 29, and poke uses 30, so
        // no two targets share a PendingIntent.
        return PendingIntent.getActivity(ctx, id * 4 + slot, i, PENDING_FLAGS)
    }

    private fun poke(ctx: Context, id: Int): PendingIntent {
        // The per-widget data URI makes each poke intent distinct under Intent.filterEquals, since
        // extras are not compared.
        val i = Intent(ctx, DramedexWidgetProvider::class.java)
            .setAction(ACTION_POKE)
            .setData(Uri.parse("dramedex-widget://poke/$id"))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return PendingIntent.getBroadcast(ctx, id * 4 + 2, i, PENDING_FLAGS)
    }

    /**
     * Five drawable resource ids plus two opaque ARGB colour ints, for the line text and
     * the chip text.
     */
    private class Palette(val card: Int, val cloud: Int, val dot: Int, val chip: Int, val text: Int, val chipText: Int, val chevron: Int)

    private val LIGHT = Palette(
        R.drawable.widget_card_light, R.drawable.widget_cloud_light, R.drawable.widget_dot_light,
        R.drawable.widget_chip_light, 0xFF26211A.toInt(), 0xFF4D463F.toInt(), R.drawable.widget_chevron_light,
    )

    private val DARK = Palette(
        R.drawable.widget_card_dark, R.drawable.widget_cloud_dark, R.drawable.widget_dot_dark,
        R.drawable.widget_chip_dark, 0xFFF2EEE9.toInt(), 0xFFD0C9C2.toInt(), R.drawable.widget_chevron_dark,
    )
}
