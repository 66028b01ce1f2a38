/*
 * Outcome value marking a recorder attempt that ended in a RecorderFailure; equality, hash and
 * text all come from the wrapped failure, so outcomes with equal failures compare equal.
 */
package recorder;

import checks.Checks;

public final class FailedOutcome implements RecorderOutcome {

    public final RecorderFailure failure;

    public FailedOutcome(RecorderFailure failure) {
        this.failure = failure;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof FailedOutcome)) {
            return false;
        }
        FailedOutcome failedOutcome = (FailedOutcome) obj;
        return Checks.equal(failure, failedOutcome.failure);
    }

    @Override
    public final int hashCode() {
        return failure.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(failure=" + failure + ")";
    }
}
