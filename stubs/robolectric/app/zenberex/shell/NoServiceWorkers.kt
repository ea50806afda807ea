package app.zenberex.shell

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws. Here it
 * answers one controller that keeps the client the shell sets, as a device without service
 * workers running would.
 */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    class Controller : ServiceWorkerController() {
        @Volatile var client: ServiceWorkerClient? = null
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
    }

    companion object {
        val controller = Controller()

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
