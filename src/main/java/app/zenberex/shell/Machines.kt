/*
 * Scans for Bluetooth LE devices that advertise the fitness machine service, connects to one,
 * subscribes to its treadmill or bike data and reports everything to the activity as JSON
 * "pearl:ftms" events. One object holds the state for a single scan (scanner, callback, timeout
 * runnable) and a single GATT connection. A scan ends by timeout, scan failure, join or stop. join
 * clears any scan and earlier connection before connecting, and stop ends both without sending any
 * event.
 */
package app.zenberex.shell

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattConnectionSettings
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import org.json.JSONObject

// میز دویدن و دوچرخه‌ی ثابت، از راهِ FTMS.

object Machines {

  // FTMS: «fitness machine» — میزِ دویدن (0x2ACD) و دوچرخه (0x2AD2).
  private val SERVICE = uuidFromShort(0x1826)
  private val TREADMILL = uuidFromShort(0x2ACD)
  private val BIKE = uuidFromShort(0x2AD2)
  // توصیف‌گرِ روشن‌کردنِ اعلان (0x2902)
  private val NOTIFY = uuidFromShort(0x2902)

  /**
   * After 10 seconds the timeout runs finishScan, which stops the scan and sends "scanned".
   */
  private const val SCAN_MS = 10_000L

  /**
   * Used only to post and cancel the scan timeout.
   */
  private val main = Handler(Looper.getMainLooper())
  private var scanner: BluetoothLeScanner? = null
  private var scanning: ScanCallback? = null
  private var ender: Runnable? = null
  /**
   * Volatile because GATT callbacks read and clear it without taking the object's lock.
   */
  @Volatile private var gatt: BluetoothGatt? = null

  /**
   * Puts a 16-bit id into the Bluetooth base UUID, e.g. 0x1826 gives
   * 00001826-0000-1000-8000-00805f9b34fb.
   */
  private fun uuidFromShort(id: Int): UUID =
      UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))

  private fun adapter(activity: MainActivity): BluetoothAdapter? =
      activity.getSystemService(BluetoothManager::class.java)?.adapter

  /**
   * Builds {"type": type, ...fields}, so a later field with the same key replaces an earlier one.
   */
  private fun send(activity: MainActivity, type: String, vararg fields: Pair<String, String>) {
    val d = JSONObject().put("type", type)
    for ((k, v) in fields) d.put(k, v)
    activity.dispatchShellEvent("pearl:ftms", d.toString())
  }

  /**
   * Two lowercase hex digits per byte, e.g. bytes 0x04, 0xFF give "04ff".
   */
  private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

  @Synchronized
  fun scan(activity: MainActivity) {
    // Cancels any running scan so at most one callback and one timeout exist.
    stopScan()
    val a = adapter(activity)
    // Each early exit still sends "scanned", so the listener sees a finished scan with no results.
    if (a == null) {
      send(activity, "scanned")
      return
    }
    if (!a.isEnabled) {
      // Only asks the user to enable Bluetooth, and failures to open that prompt are ignored. A
      // new scan call is needed afterwards.
      try {
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
      } catch (_: Exception) {}
      send(activity, "scanned")
      return
    }
    val s = a.bluetoothLeScanner
    if (s == null) {
      send(activity, "scanned")
      return
    }
    val seen = HashSet<String>()
    val finder =
        object : ScanCallback() {
          override fun onScanResult(callbackType: Int, result: ScanResult) {
            val id = result.device.address
            // Reports each address once per scan, even though devices advertise many times.
            if (!seen.add(id)) return
            // Takes the advertised name first, then the device's cached name. A missing permission
            // counts as no name, and the final fallback is "".
            val name =
                result.scanRecord?.deviceName
                    ?: try {
                      result.device.name
                    } catch (_: SecurityException) {
                      null
                    }
                    ?: ""
            send(activity, "found", "id" to id, "name" to name)
          }

          override fun onScanFailed(errorCode: Int) {
            finishScan(activity)
          }
        }

    // فقط خدمتِ FTMS
    val filters =
        listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build())
    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    try {
      // A SecurityException sends "refused" and stores no state, so no "scanned" follows.
      s.startScan(filters, settings, finder)
    } catch (_: SecurityException) {
      send(activity, "refused")
      return
    }
    // State is stored only after a successful start. finishScan treats a non-null scanning as a
    // live scan.
    scanner = s
    scanning = finder
    val end = Runnable { finishScan(activity) }
    ender = end
    main.postDelayed(end, SCAN_MS)
  }

  @Synchronized
  private fun finishScan(activity: MainActivity) {
    // Stops a second finish, such as a timeout after a scan failure, from sending "scanned" twice.
    if (scanning == null) return
    stopScan()
    send(activity, "scanned")
  }

  @Synchronized
  private fun stopScan() {
    // Removes the pending timeout so a stopped scan's runnable cannot fire later.
    ender?.let { main.removeCallbacks(it) }
    ender = null
    val cb = scanning ?: return
    try {
      scanner?.stopScan(cb)
    } catch (_: Exception) {}
    scanning = null
    scanner = null
  }

  @Synchronized
  fun join(activity: MainActivity, id: String) {
    stopScan()
    close()
    // getRemoteDevice throws on a malformed address. That case is reported as "off", like a
    // missing adapter.
    val device = try {
      adapter(activity)?.getRemoteDevice(id)
    } catch (_: IllegalArgumentException) {
      null
    }
    if (device == null) {
      send(activity, "off")
      return
    }
    val name = try {
      device.name
    } catch (_: SecurityException) {
      null
    } ?: ""
    // Captured by the callback. It stays "treadmill" until services are found.
    var kind = "treadmill"

    val callback =
        object : BluetoothGattCallback() {
          override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
              BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
              // Closes the connection, but sends "off" only if it is still the current one.
              BluetoothProfile.STATE_DISCONNECTED -> {
                g.close()
                if (gatt === g) {
                  gatt = null
                  send(activity, "off")
                }
              }
            }
          }

          override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(SERVICE)
            // Each failure path disconnects, which leads to STATE_DISCONNECTED and then "off".
            if (svc == null) {
              g.disconnect()
              return
            }
            // میز اگر بود همان؛ وگرنه دوچرخه
            val treadmill = svc.getCharacteristic(TREADMILL)
            val data =
                treadmill
                    ?: svc.getCharacteristic(BIKE)
            if (data == null) {
              g.disconnect()
              return
            }
            // A treadmill characteristic wins when both are present.
            kind = if (treadmill != null) "treadmill" else "bike"
            // The local flag alone is not enough. The 0x2902 descriptor write asks the device to
            // start sending notifications.
            g.setCharacteristicNotification(data, true)
            val cccd = data.getDescriptor(NOTIFY)
            if (cccd == null) {
              g.disconnect()
              return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
              @Suppress("DEPRECATION")
              cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
              @Suppress("DEPRECATION") g.writeDescriptor(cccd)
            }
            // Sent right after the descriptor write is queued. This callback has no
            // onDescriptorWrite.
            send(activity, "on", "kind" to kind, "name" to name)
          }

          override fun onCharacteristicChanged(
              g: BluetoothGatt,
              characteristic: BluetoothGattCharacteristic,
              value: ByteArray,
          ) {
            send(activity, "data", "kind" to kind, "hex" to hex(value))
          }

          @Deprecated("Android 13 hands the value over directly")
          @Suppress("DEPRECATION")
          override fun onCharacteristicChanged(
              g: BluetoothGatt,
              characteristic: BluetoothGattCharacteristic,
          ) {
            // Runs only before Android 13, so on newer releases only the value-carrying overload
            // reports data.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
              val value = characteristic.value ?: return
              send(activity, "data", "kind" to kind, "hex" to hex(value))
            }
          }
        }
    gatt = try {
      // From API level 37, connects with LE connection settings and delivers callbacks on the main
      // executor. Earlier releases use autoConnect false with LE transport.
      if (Build.VERSION.SDK_INT >= 37) {
        device.connectGatt(
            BluetoothGattConnectionSettings.Builder()
                .setTransport(BluetoothDevice.TRANSPORT_LE)
                .build(),
            activity.mainExecutor,
            callback,
        )
      } else {
        @Suppress("DEPRECATION")
        device.connectGatt(activity, false, callback, BluetoothDevice.TRANSPORT_LE)
      }
    } catch (_: SecurityException) {
      null
    }
    // A refused connection leaves gatt null and is reported as "off".
    if (gatt == null) send(activity, "off")
  }

  @Synchronized
  private fun close() {
    val g = gatt ?: return
    // Cleared before disconnecting, so this connection's disconnect callback sees gatt !== g and
    // sends no "off".
    gatt = null
    try {
      g.disconnect()
      g.close()
    } catch (_: Exception) {}
  }

  @Synchronized
  fun stop() {
    // Neither step sends an event, so stopping ends the scan and connection silently.
    stopScan()
    close()
  }
}
