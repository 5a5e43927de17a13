/*
 * What the app still needs before it can collect: the runtime permissions MainActivity asks for,
 * and the accessibility service that reads the carrier's replies.
 */
package core

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.UssdAccessibilityService

object Permissions {
    @JvmStatic
    fun isMissingPermissions(activity: MainActivity): Boolean =
        activity.requiredPermissions().any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** True while Arnab's accessibility service is not switched on in the phone's settings. */
    @JvmStatic
    fun isMissingAccess(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        val ours = ComponentName(context, UssdAccessibilityService::class.java)
        return enabled.split(':').none { ComponentName.unflattenFromString(it) == ours }
    }
}
