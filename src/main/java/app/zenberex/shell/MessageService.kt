package app.zenberex.shell

/** The app-wide messaging state shared by the activity, receivers and services. */
object MessageService {
    // Set by MainActivity as it comes into and leaves view; receivers read it to skip
    // notifications while the page is on screen.
    @Volatile
    private var visible = false

    val appVisible: Boolean get() = visible

    fun setAppVisible(on: Boolean) {
        visible = on
    }
}
