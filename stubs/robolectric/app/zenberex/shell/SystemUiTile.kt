// Stand-in for System UI's side of a Quick Settings tile: startActivityAndCollapse(PendingIntent) starts what it is given.
package app.zenberex.shell

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

/**
 * A TileService here has no System UI bound to it, so startActivityAndCollapse(PendingIntent)
 * throws inside the framework. Here System UI sends the PendingIntent, as it does when it
 * collapses the panel and launches the tile's activity; the rest is Robolectric's own tile.
 */
@Implements(TileService::class)
class SystemUiTile : ShadowTileService() {
    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
