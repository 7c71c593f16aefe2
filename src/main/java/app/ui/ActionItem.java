/*
 * Describes one of two kinds of entry: a plain item that holds a Runnable, or a toggle that holds
 * its checked state and a Boolean callback. The constructor chosen sets isToggle and leaves the
 * other kind's handler null.
 */
package app.ui;

import app.callback.ActionCallback;

public class ActionItem {
    public String title;
    public boolean checked;
    public final boolean isToggle;
    public final Runnable action;
    public final ActionCallback<Boolean> onToggle;

    public ActionItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
        this.isToggle = false;
        this.onToggle = null;
    }

    public ActionItem(String title, boolean checked, ActionCallback<Boolean> onToggle) {
        this.title = title;
        this.action = null;
        this.isToggle = true;
        this.checked = checked;
        this.onToggle = onToggle;
    }
}
