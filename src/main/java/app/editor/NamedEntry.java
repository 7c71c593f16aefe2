/*
 * Immutable pair of a display name and an action callback typed on NamedEntry.
 */
package app.editor;

import app.callback.ActionCallback;

public class NamedEntry {
    public final String name;
    public final ActionCallback<NamedEntry> ref;
    public NamedEntry(String name, ActionCallback<NamedEntry> ref) {
        this.name = name;
        this.ref = ref;
    }

    public String getName() {
        return name;
    }
}
