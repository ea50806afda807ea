/*
 * At process start, calls RouteKeeper.install with the application after the base onCreate.
 */
package app.zenberex.shell

import android.app.Application
import android.content.Context

class PearlApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        RouteKeeper.install(this)
    }
}
