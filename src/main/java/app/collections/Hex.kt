/*
 * Joins bytes into one string, each byte written by the given formatter.
 */
package app.collections

object Hex {
    @JvmStatic
    fun join(bytes: ByteArray, format: (Byte) -> CharSequence): String = bytes.joinToString("", transform = format)
}
