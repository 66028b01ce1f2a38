/*
 * Immutable retry decision. Attempt 0 marks the immediate first try, and attempts from 1 on count
 * delayed retries, each taking the delay at index attempt minus 1 in RecoveryMachine's list.
 * Equality checks generation, attempt and delay in turn.
 */
package recorder;

/**
 * Recovery proceeds with `generation` after `delayMillis`
 * (0 for the first, immediate attempt).
 */
public final class RecoveryRetry implements RecoveryDecision {
    public final int attempt;

    public final long delayMillis;

    public final long generation;

    /**
     * Arguments run generation, attempt, delay, which differs from the field declaration order.
     */
    public RecoveryRetry(long generation, int attempt, long delayMillis) {
        this.generation = generation;
        this.attempt = attempt;
        this.delayMillis = delayMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecoveryRetry)) {
            return false;
        }
        RecoveryRetry recoveryRetry = (RecoveryRetry) obj;
        if (generation != recoveryRetry.generation) {
            return false;
        }
        if (attempt != recoveryRetry.attempt) {
            return false;
        }
        return delayMillis == recoveryRetry.delayMillis;
    }

    @Override
    public final int hashCode() {
        // Example: generation 1, attempt 0, delay 0 gives (1*31+0)*31 = 961, plus Long.hashCode(0)
        // = 0, so 961.
        int result = ((Long.hashCode(generation) * 31) + Integer.hashCode(attempt)) * 31;
        return Long.hashCode(delayMillis) + result;
    }

    @Override
    public final String toString() {
        return "Retry(generation=" + generation + ", attempt=" + attempt + ", delayMillis=" + delayMillis + ")";
    }
}
