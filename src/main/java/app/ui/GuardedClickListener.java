/*
 * Wraps an Action as a click listener that runs it and drops any Exception it throws. The kind
 * value selects a branch, but every branch does the same thing, and owner is kept without being
 * read.
 */
package app.ui;

import android.view.View;

import app.common.SnackbarQueue;
import app.functions.Action;

public final class GuardedClickListener implements View.OnClickListener {

    public final int kind;
    public final SnackbarQueue owner;
    public final Action action;

    public GuardedClickListener(SnackbarQueue owner, Action action, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Every kind runs its action and ignores a failure.
        switch (kind) {
            case 0:
                // A null action raises a NullPointerException, which this catch also swallows, so
                // a click never crashes the view.
                try { action.invoke(); } catch (Exception ignored) {}
                break;
            case 1:
                try { action.invoke(); } catch (Exception ignored) {}
                break;
            default:
                try { action.invoke(); } catch (Exception ignored) {}
                break;
        }
    }
}
