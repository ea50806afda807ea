package app.zenberex.shell

/** The note of the trip being navigated, which the watch shows; "" when no trip runs. */
object TripNote {
    @Volatile
    var current: String = ""
        internal set
}
