// Stand-in for a passport's chip held to the phone's NFC reader (an ISO 14443 IsoDep tag), which Robolectric lacks.
package app.zenberex.shell

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.security.SecureRandom
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/**
 * An IsoDep connection reaches the chip last [present]ed, which answers each APDU as a passport's
 * chip does: SELECT by name (9000 for the passport applet, 6A82 for any other file), GET CHALLENGE
 * (Le fresh random bytes, 8 when Le is absent, then 9000), and 6D00 for any other instruction.
 */
@Implements(IsoDep::class)
class PassportChip : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip!!.answer(data)

    private class Chip {
        private val random = SecureRandom()

        fun answer(apdu: ByteArray): ByteArray {
            if (apdu.size < 4) return sw(0x6700)
            return when (apdu[1].toInt() and 0xff) {
                0xA4 -> {
                    val name = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xff)) else ByteArray(0)
                    sw(if (apdu[2].toInt() == 0x04 && name.contentEquals(APPLET)) 0x9000 else 0x6A82)
                }
                0x84 -> {
                    val le = if (apdu.size > 4) apdu[4].toInt() and 0xff else 8
                    ByteArray(if (le == 0) 256 else le).also { random.nextBytes(it) } + sw(0x9000)
                }
                else -> sw(0x6D00)
            }
        }

        private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())
    }

    companion object {
        /** The ICAO 9303 passport applet. */
        private val APPLET = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)

        @Volatile private var chip: Chip? = null

        /** Gives the phone its NFC reader, switched on. */
        fun reader() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        }

        /** Holds a new chip to the reader: the adapter discovers it as a tag with IsoDep. */
        fun present() {
            chip = Chip()
            val uid = ByteArray(4).also { SecureRandom().nextBytes(it) }
            val tag = Tag.createMockTag(uid, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag)
        }
    }
}
