// Stand-in for the phone that hosts the app: one installing call for what a phone gives and Robolectric leaves out.
package app.zenberex.shell

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.res.Resources
import app.zenberex.shell.standin.AndroidKeyStoreStandIn
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.play.agesignals.DeviceAccount
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import javax.security.auth.x500.X500Principal
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * The phone the app runs on, as far as Robolectric leaves it out. [ProcessStart] installs it for the
 * start and every test, before the application's onCreate; the shadows it needs are listed in
 * robolectric.properties.
 */
object Phone {
    fun install(app: Application) {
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
        // Installed as an installer installs: signed by a certificate made for this run, and
        // granted the manifest's install-time permissions; runtime ones wait for the user.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        installed.signingInfo = ApkArchiveStandIn.signingInfo(listOf(AndroidKeyStoreStandIn.selfSigned(X500Principal("CN=${app.packageName}"), pair).encoded))
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*requested.filter { it in normalPermissions }.toTypedArray())
    }

    // The framework's own normal-protection permissions, read from its manifest.
    private val normalPermissions: Set<String> by lazy {
        val android = "http://schemas.android.com/apk/res/android"
        val normal = HashSet<String>()
        Resources.getSystem().assets.openXmlResourceParser(1, "AndroidManifest.xml").use { xml ->
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG || xml.name != "permission") continue
                val level = xml.getAttributeIntValue(android, "protectionLevel", PermissionInfo.PROTECTION_NORMAL)
                if (level and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_NORMAL)
                    normal += xml.getAttributeValue(android, "name")
            }
        }
        normal
    }
}
