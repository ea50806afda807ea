// Stands for Google Play's Age Signals library (com.google.android.play:age-signals), which no registry here serves:
// AgeSignalsManagerFactory, AgeSignalsManager, AgeSignalsRequest, AgeSignalsResult (ageLower, ageUpper) and
// AgeSignalsException, with the library's names. It answers as a device without Play would: every check fails with
// AgeSignalsException(PLAY_STORE_NOT_FOUND), so no age range ever arrives.
package com.google.android.play.agesignals

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object AgeSignalsManagerFactory {
    @JvmStatic
    fun create(context: Context): AgeSignalsManager = NoPlay
}

interface AgeSignalsManager {
    fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult>
}

private object NoPlay : AgeSignalsManager {
    override fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult> =
        Tasks.forException(AgeSignalsException(AgeSignalsException.PLAY_STORE_NOT_FOUND))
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
