package app.zenberex.shell.security

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File

/**
 * Robolectric's lstat answers for a path that does not exist; Linux fails with ENOENT, which
 * AndroidConfidentialContextDatabase takes to mean "no database file yet".
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class MissingFileLinux : ShadowLinux() {
    @Implementation
    override fun lstat(path: String): StructStat =
        if (File(path).exists()) super.lstat(path) else throw ErrnoException("lstat", OsConstants.ENOENT)
}
