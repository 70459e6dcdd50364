/*
 * Reads a contactless EMV card over ISO-DEP. It selects the payment environment, takes the first
 * application identifier (tag 4F), selects that application and sends GET PROCESSING OPTIONS with
 * a zero-filled PDOL. It then reads each record named by the AFL. Every response's primitive TLVs
 * go into one map, where the first value per tag wins, and the EmvCard fields are taken from that
 * map. An IOException or any status other than 9000 gives null.
 */
package ng.paddle.business.paddle_business.emv

import android.nfc.tech.IsoDep
import java.io.IOException

class EmvCardReader(private val isoDep: IsoDep) {

    /**
     * Close is attempted whatever happens, and runCatching swallows a failure to close.
     */
    fun readCard(): EmvCard? = try {
        isoDep.connect()
        read()
    } catch (e: IOException) {
        null
    } finally {
        runCatching { isoDep.close() }
    }

    private fun read(): EmvCard? {
        val aid = tlv(send(0, 0xA4, 4, 0, data = "2PAY.SYS.DDF01".toByteArray()) ?: return null)["4F"] ?: return null
        val pdol = tlv(send(0, 0xA4, 4, 0, data = aid) ?: return null)["9F38"] ?: ByteArray(0)
        // The PDOL lists tag and length pairs with no values, so this loop skips each tag and adds
        // up the lengths: "9F02069F3704" gives 6 + 4 = 10.
        var size = 0
        var i = 0
        while (i < pdol.size) {
            i += tagSize(pdol, i)
            size += pdol.unsignedAt(i++)
        }
        // Command data is tag 83, the length, then that many zero bytes, e.g. 83 0A plus ten
        // zeros.
        val data = tlv(send(0x80, 0xA8, 0, 0, data = byteArrayOf(0x83.toByte(), size.toByte()) + ByteArray(size)) ?: return null)
        val afl = data["94"] ?: ByteArray(0)
        // AFL entries are four bytes: SFI shifted left by 3, first record, last record, offline
        // count. OR-ing 4 makes P2, so 08010100 reads record 1 with P2 0x0C.
        for (j in afl.indices step 4) {
            for (record in afl.unsignedAt(j + 1)..afl.unsignedAt(j + 2)) tlv(send(0, 0xB2, record, afl.unsignedAt(j) or 4) ?: return null, data)
        }
        // Track 2 separates PAN and expiry with D. A PAN from 5A is preferred, and trailing F
        // padding is trimmed.
        val track2 = data["57"]?.let(::hex)
        val pan = (data["5A"]?.let(::hex) ?: track2?.substringBefore('D'))?.trimEnd('F')
        if (pan.isNullOrEmpty()) return null
        val expiry = data["5F24"]?.let(::hex) ?: track2?.substringAfter('D')
        val aidHex = hex(aid)
        // The scheme is keyed by the first five AID bytes. Masking keeps 6 leading and 4 trailing
        // digits. Expiry YYMMDD "271031" becomes "10/27".
        return EmvCard(
            SCHEMES[aidHex.take(10)] ?: "UNKNOWN",
            pan,
            pan.take(6) + "*".repeat(pan.length - 10) + pan.takeLast(4),
            expiry?.let { it.substring(2, 4) + "/" + it.take(2) } ?: "",
            data["5F20"]?.let { String(it).trim() }?.ifEmpty { null },
            track2,
            data["9F26"]?.let(::hex),
            aidHex
        )
    }

    private fun send(vararg header: Int, data: ByteArray? = null): ByteArray? {
        val body = data?.let { byteArrayOf(it.size.toByte()) + it } ?: ByteArray(0)
        // The APDU is the header bytes, then Lc and data when data is given, then Le 0.
        val response = isoDep.transceive(header.map { it.toByte() }.toByteArray() + body + 0)
        // The last two bytes are the status word, so they are stripped on success.
        return if (hex(response).endsWith("9000")) response.copyOf(response.size - 2) else null
    }

    private fun tlv(bytes: ByteArray, out: MutableMap<String, ByteArray> = HashMap()): MutableMap<String, ByteArray> {
        var i = 0
        while (i < bytes.size) {
            val start = i
            i += tagSize(bytes, i)
            val tag = hex(bytes.copyOfRange(start, i))
            var size = bytes.unsignedAt(i++)
            // Long-form length: the low bits of a byte above 0x80 count the length bytes that
            // follow, so 81 C8 gives 200.
            if (size > 0x80) size = (1..size - 0x80).fold(0) { n, _ -> n shl 8 or bytes.unsignedAt(i++) }
            val value = bytes.copyOfRange(i, i + size)
            i += size
            // Constructed tags (bit 0x20 of the first byte) are parsed into their children and not
            // stored themselves.
            if (bytes.unsignedAt(start) and 0x20 != 0) tlv(value, out) else out.putIfAbsent(tag, value)
        }
        return out
    }

    /**
     * A first byte whose low five bits are all set, such as 9F or 5F, starts a two-byte tag.
     * Longer tags are not handled.
     */
    private fun tagSize(bytes: ByteArray, i: Int) = if (bytes.unsignedAt(i) and 0x1F == 0x1F) 2 else 1

    private fun ByteArray.unsignedAt(i: Int) = this[i].toInt() and 0xFF

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    private companion object {
        val SCHEMES = mapOf("A000000003" to "VISA", "A000000004" to "MASTERCARD", "A000000371" to "VERVE", "A000000025" to "AMEX")
    }
}
