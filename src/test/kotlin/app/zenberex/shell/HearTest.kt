package app.zenberex.shell

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hearing front end: the log-mel features and the cutter that splits speech from silence. */
@RunWith(RobolectricTestRunner::class)
class HearTest {
    private fun tone(samples: Int, amplitude: Float) =
        FloatArray(samples) { amplitude * sin(2 * PI * 440 * it / HearMel.RATE).toFloat() }

    @Test fun oneSecondOfASineGivesThe30SecondWindowWithSilencePastItsFrames() {
        val mel = HearMel.features(tone(HearMel.RATE, 0.5f))
        assertEquals(HearMel.MELS * HearMel.FRAMES, mel.size)
        // 16,000 samples fill 102 frames; every band of every later frame sits at the floor, 8
        // decades (2.0 after scaling) under the loudest value.
        val top = mel.max()
        for (m in 0 until HearMel.MELS) {
            for (frame in 102 until HearMel.FRAMES) assertEquals(top - 2f, mel[m * HearMel.FRAMES + frame], 1e-5f)
        }
        // The tone's band is the loudest in the middle of the second.
        val loudest = (0 until HearMel.MELS).maxBy { mel[it * HearMel.FRAMES + 50] }
        assertEquals(top, mel[loudest * HearMel.FRAMES + 50], 0.5f)
    }

    @Test fun aLoudStretchThenSilenceIsOneSegmentAndAClickIsNone() {
        val frame = HearCutter.FRAME
        val quiet = FloatArray(frame)
        val loud = tone(frame, 0.3f)
        val cutter = HearCutter(answer = false)
        val cuts = ArrayList<FloatArray>()
        repeat(20) { cutter.feed(quiet)?.let(cuts::add) }
        repeat(20) { cutter.feed(loud)?.let(cuts::add) }
        repeat(70) { cutter.feed(quiet)?.let(cuts::add) }
        // Nine quiet frames of lead-in and the loud onset, 19 more loud frames, and the 20 quiet
        // frames (600 ms) that close the segment.
        assertEquals(listOf(49 * frame), cuts.map { it.size })
        assertTrue(cutter.done)

        // Three loud frames are a click: nothing is sent.
        val clicked = HearCutter(answer = true)
        repeat(5) { clicked.feed(quiet) }
        val clicks = (0 until 3).mapNotNull { clicked.feed(loud) } + (0 until 40).mapNotNull { clicked.feed(quiet) }
        assertTrue(clicks.isEmpty())
        assertNull(clicked.flush())
        assertFalse(HearCutter(answer = true).done)
    }
}
