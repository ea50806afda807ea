// Stand-in for the phone that hosts the app: one installing call for what a phone gives and Robolectric leaves out.
package app.zenberex.shell

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.zenberex.shell.standin.AndroidKeyStoreStandIn
import com.google.android.play.agesignals.DeviceAccount
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone the app runs on, as far as Robolectric leaves it out. The start and every test call
 * [install] (through [shell] or before the app's code runs); the shadows it needs are listed in
 * robolectric.properties. A second call in the same test changes nothing.
 */
object Phone {
    private var installedFor: Application? = null

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        if (installedFor === app) return
        installedFor = app
        AndroidKeyStoreStandIn.install()
        TelecomStandIn.calls.clear()
        SpeechServiceStandIn.install()
        DeviceAccount.clear()
        HealthConnectStandIn.install()
        // Play services, as new as the app's library asks, with an empty data layer and no watch yet.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PlayServicesStandIn.PACKAGE
            longVersionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE.toLong()
            applicationInfo = ApplicationInfo().apply { packageName = PlayServicesStandIn.PACKAGE; enabled = true }
        })
        WearableStandIn.clear()
        MediaSessionsStandIn.clear()
    }
}
