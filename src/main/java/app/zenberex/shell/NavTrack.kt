package app.zenberex.shell

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/** The track a navigation follows, as [NavGuide.line] hands it over. */
object NavTrack {

    /** A step at [at] metres along the track; [key] is "sign|text". */
    class Step(val at: Double, val key: String, val road: String?, val ring: DoubleArray)

    /** Where a fix lies against the track: metres along it, metres off it, and the track's bearing there. */
    class Spot(val along: Double, val off: Double, val bearing: Double)

    /** Points with their metres along the track ([cum]), the steps in order, and [join]. */
    class Line(
        val lat: DoubleArray,
        val lon: DoubleArray,
        val cum: DoubleArray,
        val steps: List<Step>,
        val join: Double,
    ) {
        val total: Double get() = cum.lastOrNull() ?: 0.0

        /** The nearest point of the track to a fix, on a flat earth around the fix. */
        fun locate(la: Double, lo: Double): Spot {
            val kx = NavGuide.M_LON * cos(Math.toRadians(la))
            var best = Spot(0.0, Double.MAX_VALUE, 0.0)
            for (i in 1 until lat.size) {
                val ax = (lon[i - 1] - lo) * kx; val ay = (lat[i - 1] - la) * NavGuide.M_LAT
                val bx = (lon[i] - lo) * kx; val by = (lat[i] - la) * NavGuide.M_LAT
                val dx = bx - ax; val dy = by - ay
                val len2 = dx * dx + dy * dy
                val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
                val off = hypot(ax + t * dx, ay + t * dy)
                if (off < best.off) {
                    val bearing = (Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0
                    best = Spot(cum[i - 1] + t * (cum[i] - cum[i - 1]), off, bearing)
                }
            }
            return best
        }

        /** The first step still ahead of [along], or null past the last. */
        fun next(along: Double): Step? = steps.firstOrNull { it.at > along }
    }
}
