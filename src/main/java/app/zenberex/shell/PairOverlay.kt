package app.zenberex.shell

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The pair's face floating over other apps when a touch arrives: who sent what, and the touches
 * to answer with. It sits on the side and at the height where it was last dropped, and, when the
 * pair's settings ask for visits, leaves again on its own.
 */
object PairOverlay {

    /** How long a visit lasts before the face leaves by itself. */
    private const val VISIT_MS = 8_000L

    private val main = Handler(Looper.getMainLooper())
    private var view: View? = null
    private var showing: String? = null
    private var waiting: BroadcastReceiver? = null
    private var waitingFor: String? = null
    private val away = Runnable { hide() }

    /** The pair's settings ask for it and the user let the app draw over others. */
    fun wanted(context: Context): Boolean =
        PairStore.overApps(context) && Settings.canDrawOverlays(context)

    /** The keyguard is up. */
    fun locked(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    /** Shows the touch [text] (a gesture name, or null when it could not be opened) from [paired]. */
    fun show(context: Context, paired: Paired, text: String?) {
        val app = context.applicationContext
        main.post { draw(app, paired, text) }
    }

    /**
     * Shows the touch once the device is unlocked, if it is still fresh then. A later touch
     * replaces the one waiting.
     */
    fun whenUnlocked(context: Context, paired: Paired, text: String?, createdAt: Long) {
        val app = context.applicationContext
        main.post {
            drop(app)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    drop(app)
                    if (System.currentTimeMillis() - createdAt > PairNotify.FRESH_MS) return
                    if (!wanted(app)) return
                    // The note posted while locked gives way to the face.
                    PairNotify.cancel(app, paired.conversationId)
                    draw(app, paired, text)
                }
            }
            app.registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_PRESENT))
            waiting = receiver
            waitingFor = paired.conversationId
        }
    }

    /** The conversation ended: its face leaves and nothing of it waits for the unlock. */
    fun leave(context: Context, conversationId: String) {
        val app = context.applicationContext
        main.post {
            if (waitingFor == conversationId) drop(app)
            if (showing == conversationId) hide()
        }
    }

    private fun drop(context: Context) {
        waiting?.let { runCatching { context.unregisterReceiver(it) } }
        waiting = null
        waitingFor = null
    }

    private fun hide() {
        main.removeCallbacks(away)
        val v = view ?: return
        runCatching { v.context.getSystemService(WindowManager::class.java)?.removeView(v) }
        view = null
        showing = null
    }

    private fun draw(context: Context, paired: Paired, text: String?) {
        hide()
        val wm = context.getSystemService(WindowManager::class.java) ?: return
        val words = PairStore.words(context)
        val root = LayoutInflater.from(context).inflate(R.layout.pair_overlay, null) as LinearLayout
        val face = root.findViewById<ImageView>(R.id.pair_overlay_face)
        val asleep = paired.asleep() == true
        val picture = PairStore.picture(context, paired.conversationId, asleep)
            ?: PairStore.picture(context, paired.conversationId)
        if (picture != null) face.setImageBitmap(picture) else face.setImageResource(R.mipmap.ic_launcher)
        face.contentDescription = paired.name
        val label = root.findViewById<TextView>(R.id.pair_overlay_label)
        label.text = words.said(paired.name, words.gesture(text))

        // The answers, on a card beside the label.
        val answers = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundResource(R.drawable.pair_card)
        }
        val styled = ContextThemeWrapper(context, R.style.PairTouch)
        for (g in PairTouch.choices()) {
            answers.addView(Button(styled, null, 0, R.style.PairTouch).apply {
                this.text = words.gesture(g)
                setOnClickListener {
                    PairTouch.send(context, paired.conversationId, g) { result ->
                        main.post {
                            label.text = when (result) {
                                TouchResult.SENT -> words.sent
                                TouchResult.WAIT -> words.wait
                                TouchResult.FAILED -> words.open
                            }
                            PairWidget.refresh(context)
                            if (PairStore.visits(context)) {
                                main.removeCallbacks(away)
                                main.postDelayed(away, 2_500L)
                            }
                        }
                    }
                }
            })
        }
        root.addView(answers)

        val (left, y) = PairStore.spot(context)
        val height = context.resources.displayMetrics.heightPixels
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or (if (left) Gravity.START else Gravity.END)
            this.y = (y * height).toInt()
        }
        // The face carries the chip: a drag moves it, a drop keeps the side and height, a tap
        // opens the conversation.
        face.setOnTouchListener(object : View.OnTouchListener {
            private var startY = 0f
            private var fromY = 0
            private var moved = false
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startY = e.rawY; fromY = params.y; moved = false
                        main.removeCallbacks(away)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (Math.abs(e.rawY - startY) > 12) moved = true
                        params.y = (fromY + (e.rawY - startY)).toInt().coerceIn(0, height)
                        runCatching { wm.updateViewLayout(root, params) }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!moved) {
                            runCatching { PairNotify.openChat(context, paired.conversationId).send() }
                            hide()
                            return true
                        }
                        val width = context.resources.displayMetrics.widthPixels
                        val side = e.rawX < width / 2f
                        params.gravity = Gravity.TOP or (if (side) Gravity.START else Gravity.END)
                        runCatching { wm.updateViewLayout(root, params) }
                        PairStore.keepSpot(context, side, params.y.toFloat() / height.coerceAtLeast(1))
                        if (PairStore.visits(context)) main.postDelayed(away, VISIT_MS)
                    }
                }
                return true
            }
        })
        try {
            wm.addView(root, params)
        } catch (_: Exception) {
            // Drawing over other apps was withdrawn meanwhile.
            return
        }
        view = root
        showing = paired.conversationId
        if (PairStore.visits(context)) main.postDelayed(away, VISIT_MS)
    }
}
