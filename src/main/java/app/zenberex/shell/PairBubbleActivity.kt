/*
 * Shows one paired conversation from PairStore and lets the person send it one of the touch
 * gestures. The conversation id comes from the launching intent and is replaced by any later
 * intent that carries one. draw() rebuilds the views from the stored pair on create, on each new
 * intent and on each resume. A tap goes through PairTouch.send, whose callback is moved onto the
 * UI thread before it vibrates, writes the result into the status line and refreshes the widget.
 */
package app.zenberex.shell

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * One paired conversation on screen: picture, local clock and state, the
 * touches to send, and a way into the conversation.
 */
class PairBubbleActivity : AppCompatActivity() {
    /**
     * Stays empty until an intent supplies an id; draw() then finds no pair and shows the empty
     * state.
     */
    private var conversationId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pair_bubble)
        conversationId = intent.getStringExtra("conversationId") ?: ""
        draw()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without an id keeps the current conversation instead of clearing it.
        intent.getStringExtra("conversationId")?.let { conversationId = it }
        draw()
    }

    override fun onResume() {
        super.onResume()
        // Redrawing on each resume picks up changes to the pair made while the screen was hidden.
        draw()
    }

    private fun draw() {
        val paired = PairStore.find(this, conversationId)
        val words = PairStore.words(this)
        val name = findViewById<TextView>(R.id.pair_bubble_name)

        // With no pair, only the name line and the touch row change; the other views keep what
        // they last showed.
        if (paired == null) {
            name.text = getString(R.string.pair_widget_empty)
            findViewById<View>(R.id.pair_bubble_touches).visibility = View.GONE
            return
        }

        // The asleep picture while asleep, falling back to the usual one.
        val face = PairStore.picture(
            this, paired.conversationId, paired.asleep() == true)
            ?: PairStore.picture(this, paired.conversationId)
        val faceView = findViewById<ImageView>(R.id.pair_bubble_face)
        if (face != null) faceView.setImageBitmap(face)
        else faceView.setImageResource(R.mipmap.ic_launcher)
        faceView.contentDescription = paired.name

        name.text = paired.name
        findViewById<View>(R.id.pair_bubble_touches).visibility = View.VISIBLE
        val clock = findViewById<TextClock>(R.id.pair_bubble_clock)
        val state = findViewById<TextView>(R.id.pair_bubble_state)
        val zone = paired.zone
        // The clock and state line appear only when the pair has a time zone.
        if (zone != null) {
            clock.timeZone = zone
            clock.visibility = View.VISIBLE
            state.text = PairWidget.stateLine(paired, words)
        } else {
            clock.visibility = View.GONE
            state.text = ""
        }

        val status = findViewById<TextView>(R.id.pair_bubble_status)
        val last = PairWidget.lastLine(this, paired, words)
        status.text = last ?: ""
        status.visibility = if (last != null) View.VISIBLE else View.GONE

        val ids = listOf(R.id.pair_bubble_t0, R.id.pair_bubble_t1, R.id.pair_bubble_t2)
        // Each gesture fills the button at its own index, so more than three choices would make
        // ids[index] throw.
        PairTouch.choices().forEachIndexed { index, gesture ->
            val button = findViewById<Button>(ids[index])
            button.text = words.gesture(gesture)
            button.setOnClickListener { touch(gesture) }
        }
        // Opens the conversation in the main app.
        val open = findViewById<Button>(R.id.pair_bubble_open)
        open.text = words.open
        open.setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("conversationId", paired.conversationId))
        }
    }

    private fun touch(gesture: String) {
        val words = PairStore.words(this)
        val status = findViewById<TextView>(R.id.pair_bubble_status)
        // The id is read when the tap happens, so a tap after onNewIntent goes to the newer
        // conversation.
        PairTouch.send(applicationContext, conversationId, gesture) { result ->
            runOnUiThread {
                // The reply can come after the screen has closed, and then nothing is touched.
                if (isFinishing) return@runOnUiThread
                if (result == TouchResult.SENT) {
                    PairTouch.vibrate(this, longArrayOf(12))
                }
                status.visibility = View.VISIBLE
                // The when has no else branch, so every TouchResult value must be listed here.
                status.text = when (result) {
                    TouchResult.SENT -> words.sent
                    TouchResult.WAIT -> words.wait
                    TouchResult.FAILED -> words.open
                }
                PairWidget.refresh(applicationContext)
            }
        }
    }
}
