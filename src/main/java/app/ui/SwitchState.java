/*
 * Immutable result of a switch's state query: the status text, its colour and whether the switch
 * is on. ToggleClickListener reads all three to sync its views. Equality and hashing cover the
 * same three fields.
 */
package app.ui;

import java.util.Objects;

public final class SwitchState {
    public final String status;
    public final int statusColour;
    public final boolean on;

    public SwitchState(String status, int statusColour, boolean on) {
        this.status = status;
        this.statusColour = statusColour;
        this.on = on;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwitchState)) {
            return false;
        }
        SwitchState other = (SwitchState) o;
        return Objects.equals(status, other.status)
                && statusColour == other.statusColour
                && on == other.on;
    }

    @Override
    public int hashCode() {
        // The status hash is combined with the colour and the boolean using the usual 31
        // multiplier, in field order.
        int result = status.hashCode() * 31;
        result = (Integer.hashCode(statusColour) + result) * 31;
        return Boolean.hashCode(on) + result;
    }

    @Override
    public String toString() {
        return "SwitchState(status=" + status + ", statusColour=" + statusColour + ", on=" + on + ")";
    }
}
