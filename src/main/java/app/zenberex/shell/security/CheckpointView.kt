/*
 * Draws one 64-character verification string as four centred monospaced rows of 16, each split
 * into two groups of 8. In output mode it draws the presenter's full code; in input mode it draws
 * the typed characters, with underscores for the rest. It is hidden from accessibility and sizes
 * its text from the view width.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

internal class CheckpointView(
    private val screen: AndroidNativePeerVerificationScreen,
    private val input: Boolean,
    activity: Activity,
) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        color = 0xff202020.toInt()
    }

    init {
        // Hidden from accessibility services, so the code is not read aloud or exposed to them.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Uses the smaller of 20sp and (width − 24dp)/18; at width 1080px and density 3 that is
        // min(60, 56) = 56px.
        paint.textSize = Math.min(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics),
            (width - screen.dp(24)).coerceAtLeast(1) / 18f,
        )
        // Draws 64 characters as four rows of 16, each row split into two groups of 8.
        val draw: (CharArray, Int) -> Unit = { value, count ->
            val line = CharArray(64) { index -> if (index < count) value[index] else '_' }
            try {
                // Positions past `count` show '_', so count 5 fills row 0 with five characters and
                // eleven underscores.
                for (row in 0 until 4) {
                    val offset = row * 16
                    val gap = screen.dp(12).toFloat()
                    val width = paint.measureText(line, offset, 16) + gap
                    // Centres the row using its full 16-character width plus the gap between the
                    // two groups.
                    val left = (this.width - width) / 2f
                    val top = screen.dp(32 + row * 32).toFloat()
                    canvas.drawText(line, offset, 8, left, top, paint)
                    canvas.drawText(
                        line,
                        offset + 8,
                        8,
                        left + paint.measureText(line, offset, 8) + gap,
                        top,
                        paint,
                    )
                }
            } finally {
                // The temporary copy is zero-filled even if drawing throws.
                line.fill('\u0000')
            }
        }
        // `drawInput` supplies its own buffer and count; `drawCode` passes the whole code, so its
        // size is the count.
        if (input) screen.presenter.drawInput(draw) else screen.presenter.drawCode { draw(it, it.size) }
    }
}
