package app.zenberex.shell.security

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File
import java.io.FileDescriptor

/**
 * Robolectric's Os.open goes through RandomAccessFile, which cannot open a directory; the vault
 * stores open their directory to fsync it after a write. A directory here gets a bare descriptor,
 * on which Robolectric's fsync and close do nothing.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectoryOpeningLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
