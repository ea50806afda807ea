// Stands for Google Play's Age Signals library (com.google.android.play:age-signals), which no registry here serves:
// AgeSignalsManagerFactory, AgeSignalsManager, AgeSignalsRequest, AgeSignalsResult (ageLower, ageUpper) and
// AgeSignalsException, with the library's names. It answers with the age range a run sets for the device's account
// (DeviceAccount.setAgeRange); with none set it answers as a device without Play would: AgeSignalsException(PLAY_STORE_NOT_FOUND).
package com.google.android.play.agesignals

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object AgeSignalsManagerFactory {
    @JvmStatic
    fun create(context: Context): AgeSignalsManager = Play
}

interface AgeSignalsManager {
    fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult>
}

/** The device's account as Play knows it: the age range a run sets (a null bound is not known). */
object DeviceAccount {
    @Volatile internal var ageRange: AgeSignalsResult? = null

    fun setAgeRange(lower: Int?, upper: Int?) { ageRange = AgeSignalsResult(lower, upper) }

    fun clear() { ageRange = null }
}

private object Play : AgeSignalsManager {
    override fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult> =
        DeviceAccount.ageRange?.let { Tasks.forResult(it) }
            ?: Tasks.forException(AgeSignalsException(AgeSignalsException.PLAY_STORE_NOT_FOUND))
}

class AgeSignalsRequest private constructor() {
    class Builder {
        fun build(): AgeSignalsRequest = AgeSignalsRequest()
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class AgeSignalsResult(private val lower: Int?, private val upper: Int?) {
    fun ageLower(): Int? = lower
    fun ageUpper(): Int? = upper
}

class AgeSignalsException(val errorCode: Int) : Exception("Age signals error $errorCode") {
    companion object {
        const val PLAY_STORE_NOT_FOUND = -2
    }
}
