/*
 * A home-screen widget showing the first pair's picture, their local clock and awake state, the
 * latest touch, and three touch buttons. Both onUpdate and refresh build views through render.
 * render reads everything from PairStore and takes its labels from PairWords. Each button carries
 * a PairNotify PendingIntent for its gesture, and a tap on the root opens the chat or the main
 * screen.
 */
package app.zenberex.shell

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import java.util.Date

/**
 * 主屏小组件：显示第一对配对的头像、对方的时钟、最近一条触碰和三枚触碰按钮。
 */
class PairWidget : AppWidgetProvider() {

    /**
     * Every placed widget gets the same views, since render does not depend on the id.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) manager.updateAppWidget(id, render(context))
    }

    companion object {
        // 三枚触碰按钮。
        private val BUTTONS = intArrayOf(R.id.pair_widget_t0, R.id.pair_widget_t1, R.id.pair_widget_t2)

        /** 刷新所有已摆上的小组件。 */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            // If the lookup fails, refresh simply ends without updating anything.
            val ids = try {
                manager.getAppWidgetIds(ComponentName(context, PairWidget::class.java))
            } catch (e: Exception) {
                return
            }
            if (ids.isEmpty()) return
            for (id in ids) manager.updateAppWidget(id, render(context))
        }

        /**
         * 有会话就开到那条会话，没有就开主界面。
         */
        private fun openApp(context: Context, conversationId: String?): PendingIntent =
            conversationId?.let { PairNotify.openChat(context, it) }
                ?: PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

        /** 自己刚发过、还在冷却时显示等待；一天内收到过触碰就显示那一条和时间；否则为 null。 */
        fun lastLine(context: Context, pair: Paired, words: PairWords): String? {
            // last holds a gesture and its arrival time; when nothing has arrived got is 0, so any
            // recorded send counts as newer.
            val last = PairStore.lastArrived(context, pair.conversationId)
            val sent = PairStore.lastSent(context, pair.conversationId)
            val got = last?.second ?: 0L
            val now = System.currentTimeMillis()
            // For example, a send 5 000 ms ago with a gap of 30 000 ms and no later arrival shows
            // the wait text.
            if (sent > got && now - sent < PairStore.gap(context)) return words.wait
            // 24L * 3600 * 1000 is one day, 86 400 000 ms; arrivals older than that hide the line.
            if (last == null || now - got > 24L * 3600 * 1000) return null
            val at = DateFormat.getTimeFormat(context).format(Date(got))
            return "${words.said(pair.name, words.gesture(last.first))} · $at"
        }

        /**
         * A null asleep() falls to the else branch and gives an empty string.
         */
        fun stateLine(pair: Paired, words: PairWords): String = when (pair.asleep()) {
            true -> words.asleep; false -> words.awake; else -> ""
        }

        /**
         * Builds a fresh RemoteViews on each call; in the empty state it hides every pair part,
         * and the whole widget opens the main screen.
         */
        private fun render(context: Context): RemoteViews {
            val rv = RemoteViews(context.packageName, R.layout.pair_widget)
            val pair = PairStore.pairs(context).firstOrNull()   // 只显示第一对

            if (pair == null) {
                rv.setViewVisibility(R.id.pair_widget_face, View.GONE)
                rv.setViewVisibility(R.id.pair_widget_when, View.GONE)
                rv.setViewVisibility(R.id.pair_widget_last, View.GONE)
                rv.setViewVisibility(R.id.pair_widget_touches, View.GONE)
                rv.setTextViewText(R.id.pair_widget_name, context.getString(R.string.pair_widget_empty))
                rv.setOnClickPendingIntent(R.id.pair_widget_root, openApp(context, null))
                return rv
            }

            val words = PairStore.words(context)
            rv.setViewVisibility(R.id.pair_widget_face, android.view.View.VISIBLE)
            rv.setViewVisibility(R.id.pair_widget_touches, android.view.View.VISIBLE)
            // 先找和醒睡对应的那张头像，没有就用默认那张。
            val asleep = pair.asleep() == true
            val face = PairStore.picture(context, pair.conversationId, asleep)
                ?: PairStore.picture(context, pair.conversationId)
            if (face != null) rv.setImageViewBitmap(R.id.pair_widget_face, face)
            else rv.setImageViewResource(R.id.pair_widget_face, R.mipmap.ic_launcher)
            rv.setContentDescription(R.id.pair_widget_face, pair.name)
            rv.setTextViewText(R.id.pair_widget_name, pair.name)
            // 时钟按对方的时区走。
            if (pair.zone != null) {
                rv.setViewVisibility(R.id.pair_widget_when, android.view.View.VISIBLE)
                // When the views are applied, RemoteViews calls setTimeZone(String) on the clock
                // view, so the clock follows the partner's zone.
                rv.setString(R.id.pair_widget_clock, "setTimeZone", pair.zone)
                rv.setTextViewText(R.id.pair_widget_state, stateLine(pair, words))
            } else {
                rv.setViewVisibility(R.id.pair_widget_when, android.view.View.GONE)
            }
            val line = lastLine(context, pair, words)
            // Hidden when lastLine is null, and the text is set to empty in that case.
            rv.setViewVisibility(R.id.pair_widget_last, if (line != null) android.view.View.VISIBLE else android.view.View.GONE)
            rv.setTextViewText(R.id.pair_widget_last, line ?: "")

            // choices yields three gestures, one for each entry of BUTTONS; each button's intent
            // carries its gesture and passes widget along.
            PairTouch.choices().forEachIndexed { i, gesture ->
                rv.setTextViewText(BUTTONS[i], words.gesture(gesture))
                rv.setOnClickPendingIntent(BUTTONS[i], PairNotify.touchIntent(context, pair.conversationId, gesture, "widget"))
            }
            rv.setOnClickPendingIntent(R.id.pair_widget_root, openApp(context, pair.conversationId))
            return rv
        }
    }
}
