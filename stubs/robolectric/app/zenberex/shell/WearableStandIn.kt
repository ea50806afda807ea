// Stand-in for Play services' Wearable data layer (data, node and message clients) and a watch a run connects to it.
package app.zenberex.shell

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.google.android.gms.wearable.WearableStatusCodes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Without Play services' Wearable service, Robolectric's clients have nothing to bind. Here the data
 * layer is kept in memory: what the phone puts is kept per path for the watches to read, messages go to
 * the connected [Watch] they name, and a watch's request reaches the app's WearableListenerService for
 * its path, as Play services delivers it. [Phone.install] empties it.
 */
@Implements(Wearable::class)
class WearableStandIn {
    /** A data item as the data layer keeps it: the phone's bytes, and its assets by key. */
    class Item(private val uri: Uri, private var data: ByteArray?, private val assets: Map<String, Asset>) : DataItem {
        override fun getUri() = uri
        override fun getData() = data
        override fun setData(data: ByteArray?): DataItem = apply { this.data = data }
        override fun getAssets(): Map<String, DataItemAsset> = assets.mapValues { (key, asset) -> Ref(key, asset.digest ?: "$uri#$key") }
        override fun freeze(): DataItem = this
        override fun isDataValid() = true
    }

    class Ref(private val key: String, private val id: String) : DataItemAsset {
        override fun getDataItemKey() = key
        override fun getId() = id
        override fun freeze(): DataItemAsset = this
        override fun isDataValid() = true
    }

    /** A watch a run connects: it reads the data layer, keeps the messages sent to it and sends requests. */
    class Watch(private val id: String, private val name: String) : Node {
        val messages = CopyOnWriteArrayList<Pair<String, ByteArray>>()
        override fun getId() = id
        override fun getDisplayName() = name
        override fun isNearby() = true

        /** The data map the phone put at [path], as the watch's DataMapItem reads it; null if none. */
        fun read(path: String): DataMap? = items[path]?.let { DataMapItem.fromDataItem(it).dataMap }

        /** Sends [data] to the phone's listener service for [path] and gives its answer. */
        fun request(path: String, data: ByteArray): Task<ByteArray> {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(MessageClient.ACTION_REQUEST_RECEIVED, Uri.parse("wear://$id$path")).setPackage(app.packageName)
            val service = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
                ?: return Tasks.forException(ApiException(Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED)))
            @Suppress("UNCHECKED_CAST")
            val listener = Robolectric.buildService(Class.forName(service.name) as Class<WearableListenerService>, intent).create().get()
            return listener.onRequest(id, path, data)
                ?: Tasks.forException(ApiException(Status(WearableStatusCodes.UNKNOWN_LISTENER)))
        }
    }

    class Data(context: Context) : DataClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun putDataItem(request: PutDataRequest): Task<DataItem> {
            val path = request.uri.path ?: "/"
            val item = Item(Uri.parse("wear://$PHONE$path"), request.data, HashMap(request.assets))
            items[path] = item
            return Tasks.forResult(item)
        }
        override fun addListener(listener: OnDataChangedListener): Task<Void> = throw UnsupportedOperationException()
        override fun addListener(listener: OnDataChangedListener, uri: Uri, filter: Int): Task<Void> = throw UnsupportedOperationException()
        override fun deleteDataItems(uri: Uri): Task<Int> = throw UnsupportedOperationException()
        override fun deleteDataItems(uri: Uri, filter: Int): Task<Int> = throw UnsupportedOperationException()
        override fun getDataItem(uri: Uri): Task<DataItem> = throw UnsupportedOperationException()
        override fun getDataItems(): Task<DataItemBuffer> = throw UnsupportedOperationException()
        override fun getDataItems(uri: Uri): Task<DataItemBuffer> = throw UnsupportedOperationException()
        override fun getDataItems(uri: Uri, filter: Int): Task<DataItemBuffer> = throw UnsupportedOperationException()
        override fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> = throw UnsupportedOperationException()
        override fun getFdForAsset(asset: DataItemAsset): Task<GetFdForAssetResponse> = throw UnsupportedOperationException()
        override fun removeListener(listener: OnDataChangedListener): Task<Boolean> = throw UnsupportedOperationException()
    }

    class Nodes(context: Context) : NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(watches.toList())
        override fun getCompanionPackageForNode(nodeId: String): Task<String> = throw UnsupportedOperationException()
        override fun getLocalNode(): Task<Node> = throw UnsupportedOperationException()
        override fun getNodeId(address: String): Task<String> = throw UnsupportedOperationException()
    }

    class Messages(context: Context) : MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
            val watch = watches.firstOrNull { it.id == nodeId }
                ?: return Tasks.forException(ApiException(Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED)))
            watch.messages += path to (data ?: ByteArray(0))
            return Tasks.forResult(sent.incrementAndGet())
        }
        override fun addListener(listener: OnMessageReceivedListener): Task<Void> = throw UnsupportedOperationException()
        override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = throw UnsupportedOperationException()
        override fun addRpcService(service: RpcService, path: String): Task<Void> = throw UnsupportedOperationException()
        override fun addRpcService(service: RpcService, path: String, node: String): Task<Void> = throw UnsupportedOperationException()
        override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = throw UnsupportedOperationException()
        override fun removeRpcService(service: RpcService): Task<Boolean> = throw UnsupportedOperationException()
        override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = throw UnsupportedOperationException()
    }

    companion object {
        /** The phone's own node id, the host of the data items it puts. */
        const val PHONE = "phone"
        private val items = ConcurrentHashMap<String, Item>()
        private val watches = CopyOnWriteArrayList<Watch>()
        private val sent = AtomicInteger()

        /** Connects a watch to the phone. */
        fun connect(id: String, name: String): Watch = Watch(id, name).also { watches += it }

        /** The data layer empty and no watch connected, as a fresh phone. */
        fun clear() { items.clear(); watches.clear() }

        @JvmStatic @Implementation
        fun getDataClient(context: Context): DataClient = Data(context)

        @JvmStatic @Implementation
        fun getNodeClient(context: Context): NodeClient = Nodes(context)

        @JvmStatic @Implementation
        fun getMessageClient(context: Context): MessageClient = Messages(context)
    }
}
