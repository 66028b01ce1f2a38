/*
 * Recorder state holding the RecorderFailure that put it there; equals, hashCode and toString all
 * derive from that one field.
 */
package recorder;

import checks.Checks;

public final class FailedState implements RecorderState {

    public final RecorderFailure failure;

    public FailedState(RecorderFailure failure) {
        this.failure = failure;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailedState)) {
            return false;
        }
        FailedState failedState = (FailedState) obj;
        return Checks.equal(failure, failedState.failure);
    }

    @Override
    public final int hashCode() {
        return failure.hashCode();
    }

    @Override
    public final String toString() {
        // The text matches FailedOutcome's, so a failed state and a failed outcome print the same
        // way in logs.
        return "Failed(failure=" + failure + ")";
    }
}
