/*
 * Builds an explanation screen in code, with no layout file: a bold title, four body paragraphs
 * from string resources, and a button that closes the activity. onCreate stacks these views in a
 * vertical LinearLayout wrapped in a ScrollView, so long text can scroll. The ScrollView pads
 * itself by the system bar insets. Every size passes through dp.
 */
package app.zenberex.shell

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class HealthRationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = dp(20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply {
            setText(R.string.health_why_title)
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
        })
        listOf(
            R.string.health_why_reads,
            R.string.health_why_only_reads,
            R.string.health_why_stays,
            R.string.health_why_stop,
        ).forEach { res ->
            root.addView(TextView(this).apply {
                setText(res)
                textSize = 16f
                setLineSpacing(0f, 1.35f)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(16) })
        }
        root.addView(Button(this).apply {
            setText(R.string.health_why_done)
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(28)
            // END pushes the button to the trailing edge, which is the right edge in left-to-right
            // layouts.
            gravity = android.view.Gravity.END
        })
        val scroll = ScrollView(this).apply {
            addView(root, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // Padding comes from whatever insets the system reports, and the insets are returned
        // unconsumed so they still reach child views.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, windowInsets ->
            val inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(inset.left, inset.top, inset.right, inset.bottom)
            windowInsets
        }
        setContentView(scroll)
    }

    /**
     * Converts dp to pixels and truncates toward zero, so at density 2.75 dp(20) gives 55 and
     * dp(16) gives 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
