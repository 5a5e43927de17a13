/*
 * Immutable set of text and eye-button colours for one card style, built by CardStyles.getLook.
 * Value equality, hashing and toString cover all six fields.
 */
package app.ui;

public final class CardLook {
    /**
     * These are packed ARGB colour ints. When customEye is false, eyeBg and eyeTint are 0 and
     * unused by getLook's callers' choice.
     */
    public final int label, amount, cents, eyeBg, eyeTint;
    public final boolean customEye;

    public CardLook(int label, int amount, int cents, int eyeBg, int eyeTint, boolean customEye) {
        this.label = label;
        this.amount = amount;
        this.cents = cents;
        this.eyeBg = eyeBg;
        this.eyeTint = eyeTint;
        this.customEye = customEye;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CardLook)) {
            return false;
        }
        CardLook other = (CardLook) o;
        return label == other.label
                && amount == other.amount
                && cents == other.cents
                && eyeBg == other.eyeBg
                && eyeTint == other.eyeTint
                && customEye == other.customEye;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual 31 multiplier, with the boolean last, so looks
        // that are equal hash equally.
        int result = Integer.hashCode(label) * 31;
        result = (Integer.hashCode(amount) + result) * 31;
        result = (Integer.hashCode(cents) + result) * 31;
        result = (Integer.hashCode(eyeBg) + result) * 31;
        result = (Integer.hashCode(eyeTint) + result) * 31;
        return Boolean.hashCode(customEye) + result;
    }

    @Override
    public String toString() {
        return "Look(label=" + label + ", amount=" + amount + ", cents=" + cents + ", eyeBg=" + eyeBg
                + ", eyeTint=" + eyeTint + ", customEye=" + customEye + ")";
    }
}
