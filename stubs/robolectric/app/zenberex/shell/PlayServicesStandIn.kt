// Stand-in for Google Play services' presence check (GoogleApiAvailabilityLight), which Robolectric's package manager can't pass.
package app.zenberex.shell

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The Light check asks the package manager for Play services and then for Google's signature, which no
 * package here carries. Here it answers from the package manager alone: Play services missing, disabled,
 * older than [minVersion] or present, as the phone's installed com.google.android.gms says.
 */
@Implements(GoogleApiAvailabilityLight::class)
class PlayServicesStandIn {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        return when {
            info.applicationInfo?.enabled == false -> ConnectionResult.SERVICE_DISABLED
            info.longVersionCode < minVersion -> ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            else -> ConnectionResult.SUCCESS
        }
    }

    companion object {
        const val PACKAGE = "com.google.android.gms"
    }
}
