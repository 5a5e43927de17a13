/*
 * Part of the carrier stand-in: builds 3GPP SMS-DELIVER PDUs, the form in which the radio hands
 * an incoming SMS to the phone. The text goes in UCS-2, in parts of 67 characters with a
 * concatenation header when it is longer than 70. A sender of digits is an international number;
 * any other is an alphanumeric id in the GSM 7-bit alphabet (letters, digits and space).
 */
package stubs

import java.io.ByteArrayOutputStream
import java.util.Calendar

object SmsPdu {
    private var reference = 1

    fun deliver(sender: String, text: String): List<ByteArray> {
        if (text.length <= 70) return listOf(part(sender, text, null))
        val chunks = text.chunked(67)
        val ref = reference++ and 0xFF
        return chunks.mapIndexed { i, chunk -> part(sender, chunk, byteArrayOf(5, 0, 3, ref.toByte(), chunks.size.toByte(), (i + 1).toByte())) }
    }

    private fun part(sender: String, text: String, header: ByteArray?): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00) // no SMSC information
        out.write(if (header != null) 0x44 else 0x04) // SMS-DELIVER, no more messages, user data header indicator
        address(out, sender)
        out.write(0x00) // protocol identifier
        out.write(0x08) // data coding: UCS-2
        timestamp(out)
        val body = text.toByteArray(Charsets.UTF_16BE)
        val length = body.size + (header?.size ?: 0)
        out.write(length)
        header?.let { out.write(it) }
        out.write(body)
        return out.toByteArray()
    }

    private fun address(out: ByteArrayOutputStream, sender: String) {
        if (sender.all { it.isDigit() }) {
            out.write(sender.length)
            out.write(0x91)
            semiOctets(out, sender)
            return
        }
        val packed = pack7(sender)
        out.write((sender.length * 7 + 3) / 4) // useful semi-octets
        out.write(0xD0)
        out.write(packed)
    }

    private fun semiOctets(out: ByteArrayOutputStream, digits: String) {
        val padded = if (digits.length % 2 == 1) digits + "F" else digits
        for (i in padded.indices step 2) {
            out.write((Character.digit(padded[i + 1], 16) shl 4) or Character.digit(padded[i], 16))
        }
    }

    private fun pack7(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        var acc = 0
        var bits = 0
        for (c in text) {
            acc = acc or ((c.code and 0x7F) shl bits)
            bits += 7
            while (bits >= 8) {
                out.write(acc and 0xFF)
                acc = acc ushr 8
                bits -= 8
            }
        }
        if (bits > 0) out.write(acc and 0xFF)
        return out.toByteArray()
    }

    private fun timestamp(out: ByteArrayOutputStream) {
        val c = Calendar.getInstance()
        val fields = listOf(c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0)
        for (f in fields) out.write(((f % 10) shl 4) or (f / 10))
    }
}
