/*
 * Wraps one object in delegate and exposes what it can do; kind, fixed by the
 * constructor, records what was wrapped. Every method casts delegate to the type it needs, so
 * calling a method meant for another kind throws. Wrapped objects include ContentInfo and its
 * builder, the navigation listener, a dialog fragment, text helpers and the
 * main activity. The activity-backed methods read trimmed settings, check the bank lock and start
 * transfers.
 */
package app.compat

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Preconditions
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.emoji2.viewsintegration.EmojiEditTextHelper
import androidx.emoji2.viewsintegration.EmojiTextViewHelper
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.profileinstaller.ProfileInstallReceiver
import app.ui.AccountInput as RequestParams
import app.ui.AppSettings as SettingsStore
import app.ui.DestinationKind as RecipientKind
import app.ui.DialogActionListener as UnlockConfirmListener
import app.ui.SweepIntervalListener as NavigationListener
import app.ui.UssdRunner as BankLockState
import app.dialog.RoundedAlertDialogBuilder
import com.example.exchangeautomation.MainActivity
import com.example.exchangeautomation.R
import core.DirectTransfer
import core.Permissions
import core.ResultCallback
import core.ResumeAction
import core.TransferCompletion
import java.io.Serializable
import java.util.Objects

// Shared holder: [kind] tells which object [delegate] wraps and which members apply.
@Suppress("UNCHECKED_CAST")
class CompatWrapper {
    /**
     * Only toString reads it here: kind 5 prints as ContentInfoCompat, and any other kind uses the
     * default.
     */
    @JvmField
    val kind: Int

    /**
     * Its runtime type depends on the constructor, or on the caller of the two-argument form; the
     * no-argument form leaves it null.
     */
    @JvmField
    var delegate: Any? = null

    constructor() {
        kind = 1
    }

    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(group: ViewGroup) {
        kind = 25
        delegate = group.overlay
    }

    /**
     * Both this and the controller form use kind 7 and hold a WindowInsetsControllerCompat.
     */
    constructor(view: View) {
        kind = 7
        delegate = ViewCompat.getWindowInsetsController(view)
    }

    constructor(controller: WindowInsetsController) {
        kind = 7
        delegate = WindowInsetsControllerCompat.toWindowInsetsControllerCompat(controller)
    }

    constructor(textView: TextView) {
        kind = 16
        Preconditions.checkNotNull(textView, "textView cannot be null")
        delegate = EmojiTextViewHelper(textView)
    }

    constructor(editText: EditText) {
        kind = 15
        Preconditions.checkNotNull(editText, "editText cannot be null")
        // The helper adds its text watcher and sets the shared editable factory on the field.
        delegate = EmojiEditTextHelper(editText)
    }

    constructor(info: Any) {
        kind = 9
        delegate = info as InputContentInfo
    }

    constructor(info: ContentInfo) {
        kind = 5
        delegate = info
    }

    /**
     * setExtras, setLinkUri, build and setFlags cast delegate to ContentInfo.Builder, so they apply
     * to this kind; build wraps the built ContentInfo in a ContentInfoCompat.
     */
    constructor(data: ClipData, source: Int) {
        kind = 4
        delegate = ContentInfo.Builder(data, source)
    }

    fun setExtras(bundle: Bundle?) {
        (delegate as ContentInfo.Builder).setExtras(bundle)
    }

    fun setLinkUri(uri: Uri?) {
        (delegate as ContentInfo.Builder).setLinkUri(uri)
    }

    /**
     * getSource, getClip, getFlags and getWrapped need kind 5, where delegate is a ContentInfo.
     */
    fun getSource(): Int {
        return (delegate as ContentInfo).source
    }

    fun getClip(): ClipData {
        return (delegate as ContentInfo).clip
    }

    fun build(): ContentInfoCompat {
        return ContentInfoCompat.toContentInfoCompat((delegate as ContentInfo.Builder).build())
    }

    fun onResultReceived(code: Int, data: Serializable?) {
        if (code == 6 || code == 7 || code == 8) {
            data as Throwable?
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Returns true for a repeated tap handled by the reselect listener, for a redirect to the
     * permission request, or for an id matching none of the three known items. A normal tab
     * switch returns false.
     */
    fun onMenuItemSelected(menu: Menu, item: MenuItem): Boolean {
        val activity = (delegate as NavigationListener).activity
        val navigationView = activity.binding.bottomNavigation
        // Reselecting the current tab only refreshes it.
        if (item.itemId == navigationView.selectedItemId) {
            if (item.itemId == R.id.nav_screen_settings) {
                activity.openSettingsTab("Settings")
            } else if (item.itemId == R.id.nav_schedule) {
                activity.openLastTab()
            }
            return true
        }
        // Leaving the first item hides the home banner. If permissions or access are missing,
        // the switch stops and a permission request runs instead.
        if (item.itemId != R.id.nav_home) {
            activity.binding.homeBanner.visibility = View.GONE
        }
        if (item.itemId != R.id.nav_home) {
            if (Permissions.isMissingPermissions(activity) || Permissions.isMissingAccess(activity)) {
                activity.requestMissingPermissions()
                return true
            }
        }
        val itemId = item.itemId
        if (itemId == R.id.nav_home) {
            activity.openFirstTab()
        } else if (itemId == R.id.nav_screen_settings) {
            // skipSettingsSection is one-shot: when set, settings opens with no section, and
            // the flag is always cleared here.
            activity.openSettingsTab(if (activity.skipSettingsSection) null else "Settings")
            activity.skipSettingsSection = false
        } else {
            if (itemId != R.id.nav_schedule) {
                return true
            }
            activity.openLastTab()
        }
        return false
    }

    fun getFlags(): Int {
        return (delegate as ContentInfo).flags
    }

    fun getWrapped(): ContentInfo {
        return delegate as ContentInfo
    }

    /**
     * Acts only for a non-null value and a fragment that shows a dialog. Its view must have no
     * parent, or IllegalStateException is thrown, and it becomes the dialog's content view.
     */
    fun onChanged(value: Any?) {
        if ((value as LifecycleOwner?) != null) {
            val fragment = delegate as DialogFragment
            if (fragment.showsDialog) {
                val view = fragment.requireView()
                if (view.parent != null) {
                    throw IllegalStateException("DialogFragment can not be attached to a container view")
                }
                if (fragment.dialog != null) {
                    if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
                        Objects.toString(fragment.dialog)
                    }
                    fragment.requireDialog().setContentView(view)
                }
            }
        }
    }

    fun setFlags(flags: Int) {
        (delegate as ContentInfo.Builder).setFlags(flags)
    }

    /**
     * Swaps the bottom bar inside mainContent's parent. The old bar is removed, and a non-null bar
     * is added at full width, wrap-content height and bottom gravity. Passing null just removes
     * the current bar.
     */
    fun setBottomBar(bar: LinearLayout?) {
        val activity = delegate as MainActivity
        val parent = activity.binding.contentFrame.parent as ViewGroup
        val current = activity.bottomBar
        if (current != null) {
            parent.removeView(current)
        }
        activity.bottomBar = bar
        if (bar != null) {
            parent.addView(
                bar,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            )
        }
    }

    /**
     * All four values are trimmed before use and passed positionally as code, number, pin and
     * account.
     */
    fun readSettings(): RequestParams {
        val activity = delegate as MainActivity
        val code = SettingsStore.code(activity).trim()
        val number = SettingsStore.number(activity).trim()
        val pin = SettingsStore.pin(activity).trim()
        val account = SettingsStore.account(activity).trim()
        return RequestParams(code, number, pin, account)
    }

    fun showText(text: String) {
        (delegate as MainActivity).showMessage(text, true)
    }

    override fun toString(): String {
        return when (kind) {
            5 -> "ContentInfoCompat{" + (delegate as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    fun requestPermission() {
        (delegate as InputContentInfo).requestPermission()
    }

    // Asks the user to confirm that the bank lock was lifted before running [onReady].
    fun runWithUnlockCheck(onReady: () -> Unit) {
        // While the lock is set, a dialog is shown and the method returns. onReady goes only to
        // the Yes button's UnlockConfirmListener; the Not yet button has no listener.
        val activity = delegate as MainActivity
        if (BankLockState.isKaafiLocked(activity)) {
            val builder = RoundedAlertDialogBuilder(activity)
            val params = builder.params as AlertParams
            params.title = "Bank service locked"
            params.message = "Telesom locked your bank service (KAAFI) after wrong Bank PINs. Call 333 to unlock it.\n\nHas Telesom unlocked it?"
            builder.setPositiveButton("Yes, Telesom unlocked it", UnlockConfirmListener(activity, this, onReady))
            builder.setNegativeButton("Not yet")
            builder.show()
            return
        }
        // When unlocked, the lock state is refreshed first, then ResumeAction is invoked at once
        // with onReady and the app DAO.
        BankLockState.refresh(activity)
        val dao = activity.database().appDao()
        ResumeAction(dao, activity, onReady, 0).invoke(false)
    }

    /**
     * Both routes share one TransferCompletion, keyed by kind and number joined with a colon,
     * which also carries onDone. In background mode the number goes through
     * MainActivity.checkNumber and DirectTransfer, then the method returns. Otherwise sendRequest
     * gets the stored settings with the number replaced and the code taken from resolveCode,
     * depending on whether the recipient is a merchant.
     */
    fun sendTo(kind: RecipientKind, number: String, onDone: () -> Unit) {
        val activity = delegate as MainActivity
        val dao = activity.database().appDao()
        val key = "$kind:$number"
        BankLockState.refresh(activity)
        val background = SettingsStore.useBackgroundMode(activity)
        val completion = TransferCompletion(background, delegate as MainActivity, dao, key, onDone)
        val params = readSettings()
        val isMerchant = kind == RecipientKind.MERCHANT
        if (SettingsStore.useBackgroundMode(activity)) {
            MainActivity.checkNumber(number)
            DirectTransfer(delegate as MainActivity, number, params, isMerchant, completion).invoke(false)
            return
        }
        activity.sendRequest(
            RequestParams.copy(params, MainActivity.resolveCode(params.serviceCode, isMerchant), number, null, null, 12),
            true,
            ResultCallback(0, completion)
        )
    }

    /**
     * Shows the keyboard on a target view. The target is the view itself, after requesting focus,
     * if it is in edit mode or a text editor; otherwise it is the root's focused view, falling back
     * to the root's content view. A null delegate, no target or no window focus posts nothing.
     */
    fun showSoftInput() {
        val view = delegate as View? ?: return
        var target: View?
        if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
            target = view.rootView.findFocus()
        } else {
            view.requestFocus()
            target = view
        }
        if (target == null) {
            target = view.rootView.findViewById(android.R.id.content)
        }
        if (target != null && target.hasWindowFocus()) {
            target.post { target.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(target, 0) }
        }
    }
}
