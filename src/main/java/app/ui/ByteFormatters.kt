/*
 * Byte formatters for hex strings: hexByte writes two lower-case hex digits.
 */
package app.ui

object ByteFormatters {
    @JvmField
    val hexByte: (Byte) -> CharSequence = { String.format("%02x", it.toInt() and 0xFF) }
}
