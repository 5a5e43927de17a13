/*
 * Wraps one object in delegate and exposes it through many interfaces; kind, fixed by the
 * constructor, records what was wrapped. Every method casts delegate to the type it needs, so
 * calling a method meant for another kind throws. Wrapped objects include ContentInfo and its
 * builder, a swipe behavior, a navigation view, a dialog, a controller list, text helpers and the
 * main activity. The activity-backed methods read trimmed settings, check the bank lock and start
 * transfers.
 */
package app.compat

import H0.o_2
import O.t0
import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.profileinstaller.ProfileInstallReceiver
import com.example.exchangeautomation.MainActivity
import com.google.android.material.behavior.SwipeDismissBehavior
import core.BankLockState
import core.DirectTransfer
import core.NavigationListener
import core.Permissions
import core.RecipientKind
import core.RequestParams
import core.ResultCallback
import core.ResumeAction
import core.SettingsStore
import core.TransferCompletion
import core.UnlockConfirmListener
import java.io.Serializable
import java.util.Objects
import y0.r_2

// Shared holder: [kind] tells which object [delegate] wraps and which members apply.
@Suppress("UNCHECKED_CAST")
class CompatWrapper : O.c_2, O.e, P.s_2, O.q_2, W0.a_2, androidx.lifecycle.A_2, K.c_2, e1.g_2, f0.d_2,
    m.k_2 {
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
     * Both this and the controller form use kind 7 but fill O.v_2 differently: from API 30 the
     * view goes in f, and below that a kind 6 wrapper holds it; the controller form sets only g.
     */
    constructor(view: View) {
        kind = 7
        if (Build.VERSION.SDK_INT >= 30) {
            val impl = O.v_2(6, view)
            impl.f = view
            delegate = impl
        } else {
            delegate = CompatWrapper(6, view)
        }
    }

    constructor(controller: WindowInsetsController) {
        kind = 7
        val impl = O.v_2(6, null)
        impl.g = controller
        delegate = impl
    }

    /**
     * Builds seven controllers that areConstraintsMet and FilterCoroutine iterate; the tracker in
     * f backs four of them, two of which differ only by the arguments 2 and 3.
     */
    constructor(trackers: H0.i) {
        kind = 0
        val networkTracker = trackers.f as F0.f_2
        delegate = listOf(
            E0.a_2(trackers.d as F0.f_2, 0), E0.a_2(trackers.e_2 as F0.a_2),
            E0.a_2(trackers.g as F0.f_2, 4), E0.a_2(networkTracker, 2), E0.a_2(networkTracker, 3),
            E0.g_2(networkTracker), E0.f_2(networkTracker)
        )
    }

    constructor(textView: TextView) {
        kind = 16
        H0.f_2.n(textView, "textView cannot be null")
        delegate = Z.g_2(textView)
    }

    constructor(editText: EditText) {
        kind = 15
        H0.f_2.n(editText, "editText cannot be null")
        val helper = H0.e()
        helper.a = editText
        val watcher = Z.i(editText)
        helper.b = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked creation under the lock on Z.a_2.a, so concurrent callers build the
        // shared factory once and later fields reuse it. If the ChangeWatcher class cannot be
        // loaded, the error is swallowed, c stays unset and the factory is still published.
        if (Z.a_2.b == null) {
            synchronized(Z.a_2.a) {
                if (Z.a_2.b == null) {
                    val factory = Z.a_2()
                    try {
                        Z.a_2.c = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            Z.a_2::class.java.classLoader
                        )
                    } catch (ignored: Throwable) {
                    }
                    Z.a_2.b = factory
                }
            }
        }
        editText.setEditableFactory(Z.a_2.b)
        delegate = helper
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
     * a, b, f and o cast delegate to ContentInfo.Builder, so they apply to this kind; f wraps the
     * built ContentInfo as kind 5.
     */
    constructor(data: ClipData, source: Int) {
        kind = 4
        delegate = C0.b_2.e(data, source)
    }

    override fun a(bundle: Bundle?) {
        C0.b_2.l(delegate as ContentInfo.Builder, bundle)
    }

    override fun b(uri: Uri?) {
        C0.b_2.k(delegate as ContentInfo.Builder, uri)
    }

    /**
     * c, d, j and l need kind 5, where delegate is a ContentInfo.
     */
    override fun c(): Int {
        return (delegate as ContentInfo).source
    }

    override fun d(): ClipData {
        return (delegate as ContentInfo).clip
    }

    /**
     * Moves the view one width off screen when the behavior's v accepts it. Direction 0 with
     * right-to-left layout, or 1 with left-to-right, moves it left; every other case moves it
     * right. For example, direction 1, left-to-right and width 300 give an offset of -300. The
     * view then becomes transparent, and b is told if it is set.
     */
    override fun e(view: View): Boolean {
        val behavior = delegate as SwipeDismissBehavior<*>
        if (behavior.v(view)) {
            val rtl = view.layoutDirection == 1
            val direction = behavior.e
            view.offsetLeftAndRight(if (direction == 0 && rtl || direction == 1 && !rtl) -view.width else view.width)
            view.alpha = 0.0f
            behavior.b?.a(view)
            return true
        }
        return false
    }

    override fun f(): O.f_2 {
        return O.f_2(CompatWrapper((delegate as ContentInfo.Builder).build()))
    }

    override fun g(code: Int, data: Serializable?) {
        if (code == 6 || code == 7 || code == 8) {
            data as Throwable?
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Returns true for a repeated tap handled by the reselect listener, for a redirect to the
     * permission request, or for an id matching none of the three known items. A normal tab
     * switch, or having no listener, returns false.
     */
    override fun h(menu: m.m_2, item: MenuItem): Boolean {
        val navigationView = delegate as h1.k_2
        val reselectedListener: h1.h_2? = navigationView.i
        // Reselecting the current tab only refreshes it.
        if (reselectedListener != null && item.itemId == navigationView.selectedItemId) {
            val activity = (navigationView.i as NavigationListener).activity
            if (item.itemId == 2131362182) {
                activity.openSettingsTab("Settings")
            } else if (item.itemId == 2131362183) {
                activity.openLastTab()
            }
            return true
        }
        val selectedListener: h1.i? = navigationView.h
        if (selectedListener != null) {
            val activity = (selectedListener as NavigationListener).activity
            // Leaving the first item hides the home banner. If permissions or access are missing,
            // the switch stops and a permission request runs instead.
            if (item.itemId != 2131362181) {
                activity.binding.homeBanner.visibility = View.GONE
            }
            if (item.itemId != 2131362181) {
                if (Permissions.isMissingPermissions(activity) || Permissions.isMissingAccess(activity)) {
                    activity.requestMissingPermissions()
                    return true
                }
            }
            val itemId = item.itemId
            if (itemId == 2131362181) {
                activity.openFirstTab()
            } else if (itemId == 2131362182) {
                // skipSettingsSection is one-shot: when set, settings opens with no section, and
                // the flag is always cleared here.
                activity.openSettingsTab(if (activity.skipSettingsSection) null else "Settings")
                activity.skipSettingsSection = false
            } else {
                if (itemId != 2131362183) {
                    return true
                }
                activity.openLastTab()
            }
        }
        return false
    }

    override fun i() {
        (delegate as androidx.fragment.app.T_2).a()
    }

    override fun j(): Int {
        return (delegate as ContentInfo).flags
    }

    /**
     * Runs on each insets change. The dialog's previous callback p is removed from the behavior's
     * W list, and a new V0.j is built from l and these insets and applied to the window. It is
     * added to W only if absent, so W never holds it twice. The insets are returned unchanged.
     */
    override fun k(view: View, insets: t0): t0 {
        val dialog = delegate as V0.k_2
        val previous = dialog.p
        if (previous != null) {
            dialog.i.W.remove(previous)
        }
        val edgeToEdgeCallback = V0.j(dialog.l, insets)
        dialog.p = edgeToEdgeCallback
        edgeToEdgeCallback.e(dialog.window)
        val behavior = dialog.i
        val callback = dialog.p
        val callbacks = behavior.W
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
        return insets
    }

    override fun l(): ContentInfo {
        return delegate as ContentInfo
    }

    override fun m(menu: m.m_2) {}

    /**
     * Acts only for a non-null value and a fragment with e0 set. The view from I() must have no
     * parent, or IllegalStateException is thrown, and it becomes i0's content view when i0 exists.
     */
    override fun n(value: Any?) {
        if ((value as androidx.lifecycle.s_2?) != null) {
            val fragment = delegate as androidx.fragment.app.m_2
            if (fragment.e0) {
                val view = fragment.I()
                if (view.parent != null) {
                    throw IllegalStateException("DialogFragment can not be attached to a container view")
                }
                if (fragment.i0 != null) {
                    if (Log.isLoggable("FragmentManager", 3)) {
                        Objects.toString(fragment.i0)
                    }
                    fragment.i0.setContentView(view)
                }
            }
        }
    }

    override fun o(flags: Int) {
        C0.b_2.j(delegate as ContentInfo.Builder, flags)
    }

    /**
     * Swaps the bottom bar inside mainContent's parent. The old bar is removed, and a non-null bar
     * is added at full width, wrap-content height and bottom gravity (-1, -2, 80). Passing null
     * just removes the current bar.
     */
    fun setBottomBar(bar: LinearLayout?) {
        val activity = delegate as MainActivity
        val parent = activity.binding.mainContent.parent as ViewGroup
        val current = activity.bottomBar
        if (current != null) {
            parent.removeView(current)
        }
        activity.bottomBar = bar
        if (bar != null) {
            parent.addView(bar, FrameLayout.LayoutParams(-1, -2, 80))
        }
    }

    /**
     * A controller is collected when it applies to spec and c returns true for the value from its
     * a.a(). The result is true only if none is collected, so an empty list, or one where no
     * controller applies, gives true.
     */
    fun areConstraintsMet(spec: o_2): Boolean {
        val unmet = ArrayList<E0.e>()
        for (controller in delegate as List<E0.e>) {
            if (controller.b(spec) && controller.c(controller.a.a())) {
                unmet.add(controller)
            }
        }
        if (unmet.isNotEmpty()) {
            r_2.a()
            unmet.joinToString(transform = D0.f_2.e)
        }
        return unmet.isEmpty()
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

    fun notifyFragments() {
        (delegate as androidx.fragment.app.s_2).g.O()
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
        if (BankLockState.isLocked(activity)) {
            val builder = b1.b_2(activity)
            val params = builder.e as h.b_2
            params.d = "Bank service locked"
            params.f = "Telesom locked your bank service (KAAFI) after wrong Bank PINs. Call 333 to unlock it.\n\nHas Telesom unlocked it?"
            builder.d("Yes, Telesom unlocked it", UnlockConfirmListener(activity, this, onReady))
            builder.c("Not yet")
            builder.b()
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
            params.copy(code = MainActivity.resolveCode(params.code, isMerchant), number = number),
            true,
            ResultCallback(0, completion)
        )
    }

    /**
     * Posts B.a_2 to a target view. The target is the view itself, after requesting focus, if it
     * is in edit mode or a text editor; otherwise it is the root's focused view, falling back to
     * the root's content view. A null delegate, no target or no window focus posts nothing.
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
            target.post(B.a_2(8, target))
        }
    }
}
