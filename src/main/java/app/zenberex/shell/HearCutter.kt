package app.zenberex.shell

/**
 * Speech cutter: a raw frame stream in, speech segments out.
 *
 * A segment ends after a pause, and is capped in length so nothing records
 * forever.
 *
 * Pure over frames and free of I/O; the recorder owns the microphone.
 */
class HearCutter(answer: Boolean) {
    companion object {
        const val FRAME = 480                  // 30 ms at 16 kHz
        private const val FRAME_MS = 30

        // One breath after a word ends holds the segment together; a longer
        // rest sends it.
        private const val PAUSE_MS = 600

        // Frames kept from before speech starts.
        private const val LEAD_FRAMES = 10

        // A word shorter than this is a click, not speech.
        private const val MIN_LOUD = 5

        // Longest segment, in frames.
        private const val MAX_SEGMENT = 833

        private const val WAIT_MS = 8_000L     // nothing said: give up
        private const val LIMIT_MS = 120_000L  // never record forever
    }

    /**
     * Quiet that ends listening after speech is 900 ms for an answer and 1800 ms otherwise. Both
     * exceed PAUSE_MS, so a segment is always sent before listening ends.
     */
    private val endQuiet = if (answer) 900 else 1800
    private var floor = 0.003f
    private val lead = ArrayDeque<FloatArray>()
    private var segment = mutableListOf<FloatArray>()
    private var talking = false
    private var loudFrames = 0
    private var sinceLoud = 0
    private var elapsed = 0L
    private var heardAny = false

    /** RMS of the latest frame — drives the level meter. */
    var level = 0f
        private set

    /** Listening is over; the caller should stop recording. */
    var done = false
        private set

    /** Offer one frame; a finished segment when this frame closes one. */
    fun feed(frame: FloatArray): FloatArray? {
        var sum = 0f
        for (v in frame) sum += v * v
        val rms = kotlin.math.sqrt(sum / frame.size)
        level = rms

        // The floor tracks ambience; the gate sits a declared margin above it.
        floor = if (rms < floor) maxOf(rms, 0.0005f)
                else floor + (rms - floor) * 0.002f
        // The floor drops at once to a quieter frame, never below 0.0005, but rises by only 0.2%
        // of the gap per frame. Starting speech needs more than holding it: with floor 0.003 the
        // start gate is 0.012 and the hold gate 0.0075, so soft word endings keep the segment
        // open.
        val gate = maxOf(if (talking) 0.006f else 0.01f,
                         floor * (if (talking) 2.5f else 4f))
        val loud = rms > gate

        elapsed += FRAME_MS
        if (loud) sinceLoud = 0 else sinceLoud += FRAME_MS

        // Kept frames are copies, so they stay intact if the caller reuses the array it passes.
        val copy = frame.copyOf()
        if (!talking) {
            lead.addLast(copy)
            if (lead.size > LEAD_FRAMES) lead.removeFirst()
            if (loud) {
                talking = true
                heardAny = true
                loudFrames = 0
                // The lead already holds this loud frame, so a segment opens with up to 300 ms of
                // audio from before the onset.
                segment = lead.toMutableList()
                lead.clear()
            }
        } else {
            segment.add(copy)
        }
        if (talking && loud) loudFrames++

        var cut: FloatArray? = null
        // PAUSE_MS is 20 quiet frames. At MAX_SEGMENT (833 × 30 ms, about 25 s) the segment is cut
        // even mid-word, and the next loud frame opens a new one.
        if (talking && (sinceLoud >= PAUSE_MS || segment.size >= MAX_SEGMENT)) {
            cut = take()
            talking = false
        }

        // Stop after a long enough quiet following speech, when nothing was
        // said in time, or at the overall limit.
        if (heardAny && !talking && sinceLoud >= endQuiet ||
            !heardAny && elapsed > WAIT_MS || elapsed > LIMIT_MS) done = true
        return cut
    }

    /** The segment in hand when the caller taps stop mid-word. */
    fun flush(): FloatArray? =
        if (talking) { val s = take(); talking = false; s } else null

    private fun take(): FloatArray? {
        val frames = segment
        segment = mutableListOf()
        // The buffer is reset even when the segment is dropped as a click.
        if (loudFrames < MIN_LOUD) return null   // a click, not speech
        val out = FloatArray(frames.sumOf { it.size })
        var at = 0
        for (f in frames) { f.copyInto(out, at); at += f.size }
        return out
    }
}
