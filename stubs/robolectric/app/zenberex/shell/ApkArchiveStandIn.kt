package app.zenberex.shell

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.nio.file.Paths
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageParser
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Robolectric reads an APK file's package but not its signer. Here the package and version come from
 * Robolectric's parser, the signer from the JAR signature the JDK verifies (v1 signing), as the
 * platform's package manager would give them.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkArchiveStandIn : ShadowApplicationPackageManager() {
    companion object {
        /** The certificates that signed every entry of the APK at [path]; null when unsigned or tampered. */
        fun signers(path: String): List<ByteArray>? = JarFile(path, true).use { jar ->
            val entries = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
            entries.forEach { entry -> jar.getInputStream(entry).use { it.readBytes() } }
            entries.map { entry -> entry.codeSigners?.map { it.signerCertPath.certificates[0].encoded } ?: return null }
                .distinctBy { set -> set.joinToString { it.contentToString() } }.singleOrNull()
        }

        fun signingInfo(certificates: List<ByteArray>): SigningInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map(::Signature).toTypedArray())
        }
    }

    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val parsed = ShadowPackageParser.callParsePackage(Paths.get(archiveFilePath)) ?: return null
        val certificates = signers(archiveFilePath) ?: return null
        return PackageInfo().apply {
            packageName = parsed.packageName
            longVersionCode = parsed.mVersionCode.toLong()
            applicationInfo = ApplicationInfo().apply { minSdkVersion = parsed.applicationInfo.minSdkVersion }
            signingInfo = signingInfo(certificates)
        }
    }
}
