/*
 * Small readers for the network code: an app's long version code, and a whole response body.
 */
package app.worker

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import java.io.BufferedReader

object SetFactory {
    @JvmStatic
    fun getLongVersionCode(info: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(info)

    @JvmStatic
    fun readAll(reader: BufferedReader): String = reader.use { it.readText() }
}
