package app.zenberex.shell

/**
 * Log-mel front end. Pure arithmetic.
 *
 * 16 kHz - 25 ms periodic hann - 10 ms hop - 80 mel bands (Slaney scale).
 * Output [MELS][FRAMES] row-major, floored at max-8, scaled by 0.25 + 1.00.
 */
object HearMel {
    const val RATE = 16000
    const val MELS = 80
    /**
     * 3000 frames × 160 samples = 480,000 samples, the 30 s window.
     */
    const val FRAMES = 3000 // 30 s at the 10 ms hop

    private const val FFT = 400 // 25 ms
    private const val HOP = 160 // 10 ms
    private const val BINS = FFT / 2 + 1

    // hann(FFT), periodic — precomputed once.
    private val window = FloatArray(FFT) { i ->
        (0.5 - 0.5 * kotlin.math.cos(2.0 * Math.PI * i / FFT)).toFloat()
    }

    // DFT basis — the 201 bins up to Nyquist.
    private val cosTable = FloatArray(FFT * BINS)
    private val sinTable = FloatArray(FFT * BINS)

    init {
        // This is a plain DFT rather than an FFT: 201 × 400 multiply-adds per table per frame. The
        // sine is negated to follow the e^(-i) convention; the power is the same either way.
        for (k in 0 until BINS) for (n in 0 until FFT) {
            val angle = 2.0 * Math.PI * k * n / FFT
            cosTable[k * FFT + n] = kotlin.math.cos(angle).toFloat()
            sinTable[k * FFT + n] = -kotlin.math.sin(angle).toFloat()
        }
    }

    // Slaney mel — linear under 1 kHz, log above.
    private const val F_SP = 200.0 / 3.0
    private const val MEL_BREAK = 15.0 // mels at 1 kHz
    /**
     * With these constants 8 kHz maps to about 45.25 mels, the top band edge.
     */
    private val LOG_STEP = kotlin.math.ln(6.4) / 27.0

    private fun hzToMel(hz: Double): Double =
        if (hz >= 1000.0) MEL_BREAK + kotlin.math.ln(hz / 1000.0) / LOG_STEP
        else hz / F_SP

    private fun melToHz(mel: Double): Double =
        if (mel >= MEL_BREAK) 1000.0 * kotlin.math.exp(LOG_STEP * (mel - MEL_BREAK))
        else mel * F_SP

    // The filterbank matrix ([MELS][BINS]) — fixed, built once.
    private val filters: FloatArray = filters()

    private fun filters(): FloatArray {
        val hi = hzToMel((RATE / 2).toDouble())
        // MELS+2 band edges, evenly spaced in mels, mapped to Hz.
        val point = DoubleArray(MELS + 2) { melToHz(hi * it / (MELS + 1)) }
        val out = FloatArray(MELS * BINS)
        for (m in 0 until MELS) {
            // Slaney normalisation: a peak of 2 / width in Hz gives each triangle unit area.
            val enorm = 2.0 / (point[m + 2] - point[m])
            for (b in 0 until BINS) {
                // Bins are 40 Hz apart.
                val hz = b * RATE.toDouble() / FFT
                val rise = (hz - point[m]) / (point[m + 1] - point[m])
                val fall = (point[m + 2] - hz) / (point[m + 2] - point[m + 1])
                out[m * BINS + b] =
                    (enorm * maxOf(0.0, minOf(rise, fall))).toFloat()
            }
        }
        return out
    }

    /** Reflect an out-of-range index about the 30 s window; past the audio is silence. */
    private fun sample(pcm: FloatArray, index: Int): Float {
        // The reflection does not repeat the edge: -3 reads sample 3, and 480,000 reads 479,998.
        val i = if (index < 0) -index else if (index >= FRAMES * HOP) 2 * FRAMES * HOP - 2 - index else index
        return if (i < pcm.size) pcm[i] else 0f
    }

    /** @param pcm 16 kHz mono float samples in [-1, 1]; clipped to 30 s. */
    fun features(pcm: FloatArray): FloatArray {
        val power = FloatArray(BINS)
        val seg = FloatArray(FFT)
        val out = FloatArray(MELS * FRAMES)

        val n = minOf(pcm.size, FRAMES * HOP)
        // Frames are centred on multiples of HOP, so 1 s of audio (16,000 samples) gives 16,200 /
        // 160 + 1 = 102 frames.
        val frames = minOf(FRAMES, (n + FFT / 2) / HOP + 1)

        // This starts at the log of the 1e-10 energy floor, the lowest value any band can take.
        var top = -10.0f
        for (frame in 0 until FRAMES) {
            if (frame < frames) {
                // Frame 0 is centred on sample 0, so its first half comes from reflection.
                val start = frame * HOP - FFT / 2
                for (i in 0 until FFT) seg[i] = sample(pcm, start + i) * window[i]
                for (k in 0 until BINS) {
                    var re = 0f
                    var im = 0f
                    val base = k * FFT
                    for (i in 0 until FFT) {
                        re += seg[i] * cosTable[base + i]
                        im += seg[i] * sinTable[base + i]
                    }
                    power[k] = re * re + im * im
                }
            } else {
                // past the end: silence, but keep the framing intact
                java.util.Arrays.fill(power, 0f)
            }

            for (m in 0 until MELS) {
                var energy = 0f
                val row = m * BINS
                for (b in 0 until BINS) energy += power[b] * filters[row + b]
                val logMel = kotlin.math.log10(maxOf(energy, 1e-10f).toDouble()).toFloat()
                out[m * FRAMES + frame] = logMel
                if (logMel > top) top = logMel
            }
        }

        // Keep 8 decades below the peak, then apply (x + 4) / 4. With top 2.0, a band at -10
        // becomes -0.5 and the peak becomes 1.5.
        val shift = top - 8.0f
        for (i in out.indices) out[i] = (maxOf(out[i], shift) + 4.0f) / 4.0f
        return out
    }
}
