/*
 * One row of the options sheet: an id whose prefix ("setup:", "selfcheck:") routes a tap on the
 * row, a title and status to show, and the label of its button when it has one.
 */
package app.ui;

public final class ActionItem {
    public final String id;
    public final String title;
    public final String status;
    public final String actionLabel;
    public final boolean hasAction;

    public ActionItem(String id, String title, String status, String actionLabel, boolean hasAction) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.actionLabel = actionLabel;
        this.hasAction = hasAction;
    }
}
