package app.zenberex.shell

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult

/**
 * Age bracket from the Google Play Age Signals API. The band stays empty
 * while no signal has arrived (no Play signal, API error).
 */
object AgeBand {
    /** "under13" | "13-15" | "16-17" | "18+" | "" (unknown). */
    @Volatile
    var band: String = ""
        private set

    /** The result lands asynchronously. */
    fun ask(context: Context) {
        try {
            val client = AgeSignalsManagerFactory.create(context.applicationContext)
            client.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener { result: AgeSignalsResult ->
                    band = of(result.ageLower(), result.ageUpper())
                }
            // On failure the band stays unknown.
        } catch (e: Exception) {
            // Play Age Signals unavailable: the band stays unknown.
        }
    }

    /** Bracket from the age range; a null bound is not known. */
    fun of(lower: Int?, upper: Int?): String = when {
        // Order matters: a known lower bound of 18 wins before anything else. A range spanning two
        // brackets, such as 13 to 17, matches no branch and stays unknown.
        lower != null && lower >= 18 -> "18+"
        // An upper bound of 12 or less gives under13 even when the lower bound is unknown.
        upper != null && upper <= 12 -> "under13"
        lower != null && lower >= 16 && upper != null && upper <= 17 -> "16-17"
        lower != null && lower >= 13 && upper != null && upper <= 15 -> "13-15"
        else -> ""
    }
}
