// Stand-in for a contactless EMV card, joined under Robolectric to the app's IsoDep; no cryptography.
package card

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

class ContactlessCard(val pan: String, val expiry: String, val name: String, val aid: String) {
    fun answer(apdu: ByteArray): ByteArray {
        val command = hex(apdu)
        val data = command.drop(10).dropLast(2)
        val ppse = hex("2PAY.SYS.DDF01".toByteArray())
        // Only record 1 of SFI 1 (P2 0C) is answered, matching its own AFL. Real cards may hold
        // more records, and any other command gets 6D00 here.
        return when (command.take(8)) {
            "00A40400" -> when (data) {
                ppse -> tlv("6F", tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid))))) + "9000"
                aid -> tlv("6F", tlv("A5", tlv("9F38", "9F02069F3704"))) + "9000"
                else -> "6A82"
            }
            "80A80000" -> tlv("77", tlv("94", "08010100") +
                tlv("9F26", "%08X%08X".format(pan.hashCode(), data.hashCode()))) + "9000"
            "00B2010C" -> tlv("70", tlv("57", bcd(pan + "D" + expiry.take(4) + "2010000")) + tlv("5A", bcd(pan)) +
                tlv("5F24", expiry) + tlv("5F20", hex(name.toByteArray()))) + "9000"
            else -> "6D00"
        }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun bcd(digits: String) = digits + "F".repeat(digits.length % 2)

    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
}

@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = card!!.answer(data)

    companion object {
        var card: ContactlessCard? = null
    }
}
