// Stand-in for the phone's start of the app's process: the manifest's content providers run before Application.onCreate.
package app.zenberex.shell

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * A phone starting the app's process installs the providers its manifest declares (androidx.startup's
 * InitializationProvider, which starts WorkManager, among them) before Application.onCreate; Robolectric
 * installs none. Here the phone's parts are installed ([Phone]), then the providers as the phone does, then the
 * application's onCreate runs.
 */
@Implements(Instrumentation::class)
class ProcessStart : ShadowInstrumentation() {
    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        Phone.install(app)
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (info in app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
        app.onCreate()
    }
}
