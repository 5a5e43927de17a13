/*
 * Whatever shows the app's short messages; the settings rows keep it as their owner.
 */
package app.common;

public interface SnackbarQueue {
    void showMessage(String text, boolean longer);
}
