/*
 * Thin helpers for the platform back-invocation API: a cast to OnBackInvokedCallback and
 * registration at overlay priority.
 */
package app.ui;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {

    /**
     * Throws ClassCastException if the object does not implement OnBackInvokedCallback.
     */
    public static OnBackInvokedCallback asCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Overlay priority.
        dispatcher.registerOnBackInvokedCallback(1000000, callback);
    }
}
