/*
 * Draws a pill-shaped track with a bead that the user drags to confirm an action. Touch input
 * keeps `pull` between 0 and 1 as a fraction of the bead's travel, and onDraw turns that value
 * into the bead position, the tinted wake, and the fading of the label and chevrons. Crossing 0.6
 * sets `armed` with a haptic tick. Releasing while armed calls commit, which animates the bead to
 * the end and posts onDone; otherwise springBack returns it, and a plain tap also runs nudge. A
 * repeating sweeper animator paints an idle light band while the view is attached, and `done`
 * makes commit run only once.
 */
package app.zenberex.shell

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.Button
import kotlin.math.abs
import kotlin.math.max

/**
 * A pill-shaped slider with a bead at its start. Dragging the bead past 60% of the track and letting
 * go, or clicking the view, runs [onDone] once.
 */
class SlideToStop(
  context: Context,
  private val ink: Int,
  private val tone: Int,
  private val track: Int,
  private val light: Int,
  private val word: String,
  private val onDone: () -> Unit,
) : View(context) {

  private val dp = resources.displayMetrics.density
  private val inset get() = 6f * dp
  /**
   * Bead diameter is the height minus an inset on each side; for example, a height of 64 px at
   * density 1 gives a 52 px bead.
   */
  private val bead get() = height - inset * 2
  /**
   * Distance the bead centre can travel, floored at 0 for very narrow views; with width 300,
   * height 64 and density 1 this is 300 - 52 - 12 = 236.
   */
  private val span get() = max(0f, width - bead - inset * 2)
  /**
   * At pull 0 the centre sits at inset + bead/2, which is 32 in the example above; at pull 1 it
   * sits at 268, touching the far inset. The `shove` value adds the nudge offset on top.
   */
  private val beadX get() = inset + bead / 2 + pull * span + shove

  // How far the bead has been carried along the span.
  private var pull = 0f
  /**
   * Pixel offset set only by the nudge animation, independent of pull.
   */
  private var shove = 0f
  /**
   * True from an accepted ACTION_DOWN until UP or CANCEL; while set, it suppresses the idle sweep.
   */
  private var dragging = false

  // Touch x minus the bead's offset at touch-down, so the bead moves with the finger without jumping.
  private var grabX = 0f
  /**
   * Set once the finger travels more than 4dp; if it stays false, a release counts as a tap and
   * triggers nudge.
   */
  private var moved = false
  /**
   * Set by commit and never cleared, so later touches and clicks do nothing.
   */
  private var done = false
  /**
   * True while a drag holds pull at or above 0.6, and forced true by commit; drawBead tilts and
   * grows the stop mark while it is set.
   */
  private var armed = false

  private var sweep = 0f
  private val chevrons = Path()
  private val clip = Path()

  /**
   * Holds the running commit or spring-back animator, so a new touch or a new animation can cancel
   * it.
   */
  private var settle: ValueAnimator? = null
  private var hint: ValueAnimator? = null
  /**
   * Each cycle lasts 2.8 s; onDraw shows the band only during the first 60% of it, so the rest is
   * a pause. The listener redraws only while idle, because drag frames are already invalidated by
   * touch.
   */
  private val sweeper = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 2800
    startDelay = 800
    repeatCount = ValueAnimator.INFINITE
    interpolator = LinearInterpolator()
    addUpdateListener { sweep = it.animatedValue as Float; if (!dragging && pull == 0f) invalidate() }
  }

  init {
    isClickable = true
    isFocusable = true
    contentDescription = word
    if (Build.VERSION.SDK_INT < 28) setLayerType(LAYER_TYPE_SOFTWARE, null) // setShadowLayer on shapes
  }

  override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
    super.onSizeChanged(w, h, ow, oh)
    clip.reset()
    // Pill outline with radius h/2, used to clip the shadow, sweep band and wake to the track
    // shape.
    clip.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 2f, h / 2f, Path.Direction.CW)
    // Three chevrons near the end of the track, away from the bead.
    val kx = w - inset - 20f * dp
    val ky = h / 2f - 8f * dp
    chevrons.reset()
    // Each chevron opens to the right and is 5dp wide, running from h/2 - 5dp through the tip at
    // h/2 down to h/2 + 5dp. The offsets space them 11dp apart, ending 26dp plus the inset before
    // the right edge.
    for (o in listOf(3f, 14f, 25f)) {
      val x = kx - 36f * dp + o * dp
      chevrons.moveTo(x, ky - 5f * dp + 8f * dp)
      chevrons.lineTo(x + 5f * dp, ky + 8f * dp)
      chevrons.lineTo(x, ky + 13f * dp)
    }
  }

  // The idle sweep stays off when the system has animations disabled.
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Below API 26 this check is skipped and the sweep always starts.
    if (Build.VERSION.SDK_INT >= 26 && !android.animation.ValueAnimator.areAnimatorsEnabled()) return
    sweeper.start()
  }

  /**
   * Cancelling all three animators stops their listeners from mutating state and invalidating a
   * detached view.
   */
  override fun onDetachedFromWindow() {
    sweeper.cancel()
    settle?.cancel()
    hint?.cancel()
    super.onDetachedFromWindow()
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    val r = h / 2f
    // A clamp is needed because springBack's overshooting interpolator can drive pull slightly
    // below 0.
    val fill = pull.coerceIn(0f, 1f)

    // The track.
    fillPaint.shader = null
    fillPaint.color = track
    canvas.drawRoundRect(0f, 0f, w, h, r, r, fillPaint)

    canvas.save()
    canvas.clipPath(clip)

    // Inner shadow along the top of the track.
    fillPaint.shader = LinearGradient(0f, 0f, 0f, h * 0.4f, Color.argb(40, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP)
    // Darkens the top 40% of the track, fading from a light black to transparent.
    canvas.drawRect(0f, 0f, w, h * 0.4f, fillPaint)
    fillPaint.shader = null

    // A band of light passes across the track while it is idle.
    if (!dragging && pull == 0f && sweep in 0f..0.6f && sweeper.isStarted) {
      // Maps the visible part of the cycle, sweep 0 to 0.6, onto a pass of 0 to 1.
      val pass = sweep / 0.6f
      // The band is 0.42w wide; at pass 0 its left edge is at -0.42w, fully off the left side, and
      // at pass 1 it is at about 1.008w, off the right side.
      val bx = w * 0.42f * (pass * 3.4f - 1f)
      sweepPaint.shader = LinearGradient(bx, 0f, bx + w * 0.42f, 0f, intArrayOf(Color.TRANSPARENT, light, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
      canvas.drawRect(bx, 0f, bx + w * 0.42f, h, sweepPaint)
    }

    // A tinted wake behind the bead.
    if (fill > 0f) {
      // Right edge of the bead at the current fill, so the wake always ends under the bead.
      val reach = inset + bead + span * fill
      fillPaint.shader = LinearGradient(inset, 0f, reach, 0f, tone.alpha(0.25f), tone.alpha(0.88f), Shader.TileMode.CLAMP)
      // The wake reaches full opacity at fill ≈ 0.87 (1/1.15); at fill 0.5 the alpha is 0.575 ×
      // 255 ≈ 146.
      fillPaint.alpha = (minOf(1f, 1.15f * fill) * 255f).toInt()
      canvas.drawRoundRect(inset, inset, reach, h - inset, bead / 2, bead / 2, fillPaint)
      fillPaint.shader = null
      fillPaint.alpha = 255
    }

    canvas.restore()

    // Hairline outline.
    strokePaint.strokeWidth = dp
    strokePaint.color = ink.alpha(0.11f)
    canvas.drawRoundRect(dp / 2, dp / 2, w - dp / 2, h - dp / 2, r, r, strokePaint)

    // The label fades out as the bead moves, and is drawn only where it fits.
    val wordAlpha = (1f - fill * 2.2f).coerceAtLeast(0f)
    // The label is gone once fill reaches about 0.45 (1/2.2).
    if (wordAlpha > 0f) {
      wordPaint.color = ink.alpha(0.72f * wordAlpha)
      // The free gap runs from the resting bead's right edge to the left edge of the chevron area.
      val left = inset * 2 + bead
      val right = w - inset - 20f * dp - 36f * dp
      wordPaint.getTextBounds(word, 0, word.length, bounds)
      if (right - left > bounds.width()) {
        // Subtracting exactCenterY from the midline centres the text vertically on the track.
        canvas.drawText(word, (left + right) / 2, r - bounds.exactCenterY(), wordPaint)
      }
    }

    // The chevrons fade out as the bead moves.
    val deadAlpha = (1f - fill * 1.8f).coerceAtLeast(0f)
    // The chevrons vanish once fill reaches about 0.56 (1/1.8).
    if (deadAlpha > 0f) {
      chevronPaint.color = ink.alpha(0.42f * deadAlpha)
      canvas.drawPath(chevrons, chevronPaint)
    }

    // The bead is drawn after the label and chevrons so that it covers them.
    drawBead(canvas, r)

    // Focus ring for keyboard navigation.
    if (isFocused) canvas.drawCircle(beadX, h / 2, bead / 2 + 4f * dp, focusPaint)
  }

  /**
   * The bead: a shadowed, shaded circle with a rounded stop square on it.
   */
  private fun drawBead(canvas: Canvas, r: Float) {
    val cx = beadX
    val cy = r
    val radius = bead / 2
    // Half the side of the stop square; a 52 px bead gives e ≈ 8.9, so the square is about 18 px
    // wide.
    val e = bead * 11f / 64f

    // Drop shadow.
    shadowPaint.color = Color.argb(30, 0, 0, 0)
    shadowPaint.setShadowLayer(10f * dp, 0f, 5f * dp, Color.argb(90, 0, 0, 0))
    canvas.drawCircle(cx, cy, radius, shadowPaint)

    // Pale tints swept around a point slightly off center, rotated by 210 degrees.
    val gradient = SweepGradient(
      cx + radius * 0.16f,
      cy + radius * 0.16f,
      intArrayOf(0xFFF4ECE9.toInt(), 0xFFE7EEF2.toInt(), 0xFFF5EFE0.toInt(), 0xFFEEE5F1.toInt(), 0xFFF4ECE9.toInt()),
      null,
    )
    // Rotating about the same off-centre point the gradient uses turns the colours in place around
    // that point.
    shaderMatrix.setRotate(210f, cx + radius * 0.16f, cy + radius * 0.16f)
    gradient.setLocalMatrix(shaderMatrix)
    beadPaint.shader = gradient
    canvas.drawCircle(cx, cy, radius, beadPaint)

    // A tinted glow below and a highlight above.
    glowPaint.shader = RadialGradient(cx + radius * 0.4f, cy + radius * 0.6f, radius * 0.9f, Color.argb(140, 214, 196, 220), Color.TRANSPARENT, Shader.TileMode.CLAMP)
    canvas.drawCircle(cx, cy, radius, glowPaint)
    shinePaint.shader = RadialGradient(
      cx - radius * 0.32f,
      cy - radius * 0.46f,
      radius * 0.62f,
      intArrayOf(Color.argb(242, 255, 255, 255), Color.argb(242, 255, 255, 255), Color.TRANSPARENT),
      floatArrayOf(0f, 0.22f, 1f),
      Shader.TileMode.CLAMP,
    )
    canvas.drawCircle(cx, cy, radius, shinePaint)

    // The stop mark tilts and grows once the pull is far enough to commit.
    canvas.save()
    if (armed) {
      canvas.rotate(-14f, cx, cy)
      canvas.scale(1.1f, 1.1f, cx, cy)
    }
    box.set(cx - e, cy - e, cx + e, cy + e)
    canvas.drawRoundRect(box, e * 0.45f, e * 0.45f, iconPaint)
    canvas.restore()
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // After commit or while disabled, every touch is declined by returning false.
    if (done || !isEnabled) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Only a touch within 14dp of the bead's edge, measured horizontally, starts a drag; the
        // vertical position is not checked.
        if (abs(event.x - beadX) > bead / 2 + 14f * dp) return false
        settle?.cancel()
        hint?.cancel()
        shove = 0f
        dragging = true
        moved = false
        // This offset makes dx/span equal the current pull; for example, a touch at 100 with pull
        // 0.25 and span 236 gives grabX = 41, so the bead does not jump.
        grabX = event.x - pull * span
        // Stops scrolling parents from taking over the gesture mid-drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        invalidate()
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        // Guards against dividing by a zero span when the view is too narrow.
        if (dragging && span != 0f) {
          val dx = event.x - grabX
          if (abs(dx) > 4f * dp) moved = true
          pull = (dx / span).coerceIn(0f, 1f)
          val over = pull >= 0.6f
          // Haptic feedback fires only when crossing upward into armed, not when falling back
          // below 0.6.
          if (over != armed) {
            armed = over
            if (over) performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
          }
          invalidate()
        }
        return true
      }
      MotionEvent.ACTION_UP -> {
        // An UP without an accepted DOWN is consumed and ignored.
        if (!dragging) return true
        dragging = false
        // A release while armed commits; otherwise the bead springs back, and a release that never
        // moved 4dp also plays the nudge hint.
        if (armed) commit() else { springBack(); if (!moved) nudge() }
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        dragging = false
        armed = false
        springBack()
        return true
      }
    }
    return super.onTouchEvent(event)
  }

  // A click, from accessibility services or the keyboard, commits right away without a drag.
  override fun performClick(): Boolean {
    // The click path reaches commit only through here, because onTouchEvent handles all four
    // actions itself and never calls performClick; a drag therefore does not fire click listeners.
    super.performClick()
    commit()
    return true
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    // These keys act on key-up, so holding a key does not repeat the action.
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
      performClick()
      return true
    }
    return super.onKeyUp(keyCode, event)
  }

  override fun onFocusChanged(gain: Boolean, direction: Int, previous: Rect?) {
    super.onFocusChanged(gain, direction, previous)
    // Redraws so the focus ring around the bead appears or disappears.
    invalidate()
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    // Announce it as a button.
    info.className = Button::class.java.name
  }

  private fun commit() {
    // Guard that makes the callback run at most once, whether commit is reached by a drag, a click
    // or a key.
    if (done) return
    done = true
    armed = true
    sweeper.cancel()
    settle?.cancel()
    // Animates from wherever the bead is to the end; onDone is posted with the same 180 ms delay,
    // so it fires about when the bead arrives.
    ValueAnimator.ofFloat(pull, 1f).apply {
      duration = 180
      addUpdateListener { pull = it.animatedValue as Float; invalidate() }
      start()
    }.also { settle = it }
    postDelayed({ onDone() }, 180)
  }

  private fun springBack() {
    armed = false
    settle?.cancel()
    ValueAnimator.ofFloat(pull, 0f).apply {
      duration = 420
      // The control point at y = 1.45 overshoots the target, so the bead briefly passes its start
      // position before settling.
      interpolator = PathInterpolator(0.3f, 1.45f, 0.55f, 1f)
      addUpdateListener { pull = it.animatedValue as Float; invalidate() }
      start()
    }.also { settle = it }
  }

  private fun nudge() {
    hint?.cancel()
    // Keyframes are evenly spaced: out 24dp, back past the start by 3dp, then to rest, over 560
    // ms.
    hint = ValueAnimator.ofFloat(0f, 24f * dp, -3f * dp, 0f).apply {
      duration = 560
      addUpdateListener { shove = it.animatedValue as Float; invalidate() }
      start()
    }
  }

  /**
   * Scales the colour's existing alpha rather than replacing it; for example, opaque ink at 0.11
   * becomes alpha 28.
   */
  private fun Int.alpha(share: Float) = Color.argb((Color.alpha(this) * share).toInt().coerceIn(0, 255), Color.red(this), Color.green(this), Color.blue(this))

  /**
   * Paints are shared across frames; onDraw reassigns their shaders and resets them to null
   * afterwards, so one draw does not leak into the next.
   */
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val sweepPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val wordPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textAlign = Paint.Align.CENTER
    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
    typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 600, false) else Typeface.DEFAULT_BOLD
  }
  private val chevronPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 1.8f * dp
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val beadPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tone }
  private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 2f * dp
    color = tone
  }
  /**
   * Scratch objects reused on every draw to avoid allocating inside onDraw.
   */
  private val box = RectF()
  private val bounds = Rect()
  private val shaderMatrix = Matrix()
}
