/*
 * Posted by SlideMenuLayout while it is open over missing or hidden content; closes it then.
 */
package tasks;

import com.example.exchangeautomation.SlideMenuLayout;

public final class ContentVisibilityTask implements Runnable {
    public final int kind;
    public final SlideMenuLayout layout;

    public ContentVisibilityTask(int kind, SlideMenuLayout layout) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public void run() {
        SlideMenuLayout.closeIfContentHidden(layout);
    }
}
