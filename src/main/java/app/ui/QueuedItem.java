/*
 * Immutable value holding a queued amount, its reason and the time it was queued, with equality
 * and hashing over all three fields.
 */
package app.ui;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class QueuedItem {
    public final String amount;
    public final String reason;
    /**
     * The timestamp is part of equality, so the same amount and reason queued at different times
     * are distinct items.
     */
    public final long queuedAt;

    public QueuedItem(long queuedAt, @NonNull String amount, @NonNull String reason) {
        this.amount = amount;
        this.reason = reason;
        this.queuedAt = queuedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueuedItem)) {
            return false;
        }
        QueuedItem other = (QueuedItem) o;
        if (!Objects.equals(amount, other.amount)) {
            return false;
        }
        if (!Objects.equals(reason, other.reason)) {
            return false;
        }
        return queuedAt == other.queuedAt;
    }

    @Override
    public int hashCode() {
        // The fields are combined with multiplier 31 in declaration order, and both strings are
        // dereferenced here, so they must be non-null as the constructor requires.
        int result = amount.hashCode() * 31;
        result = (result + reason.hashCode()) * 31;
        return Long.hashCode(queuedAt) + result;
    }

    @Override
    public String toString() {
        return "QueuedItem(amount=" + amount + ", reason=" + reason + ", queuedAt=" + queuedAt + ")";
    }
}
