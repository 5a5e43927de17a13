/*
 * One selectable transfer sound: the id kept in the settings, its name and description, its raw
 * resource, and whether it is one of the calm sounds.
 */
package app.ui;

public final class SoundItem {
    public final String id;
    public final String label;
    public final String description;
    public final int rawId;
    public final boolean calm;

    public SoundItem(String id, String label, String description, int rawId, boolean calm) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.rawId = rawId;
        this.calm = calm;
    }
}
