/*
 * Immutable copy of the machine's phase, generation and delayed-retry count, built inside
 * RecoveryMachine.snapshot while its lock is held so the three values agree. The timeout task
 * reads phase and generation from it instead of reading the machine's fields one by one.
 */
package recorder;

import checks.Checks;

/** Atomic read of the recovery machine's state. */
public final class RecoverySnapshot {

    public final RecorderPhase phase;

    public final long generation;

    public final int delayedRetriesIssued;

    public RecoverySnapshot(RecorderPhase phase, long generation, int delayedRetriesIssued) {
        // Phase must be non-null because hashCode calls phase.hashCode.
        Checks.requireParam(phase, "phase");
        this.phase = phase;
        this.generation = generation;
        this.delayedRetriesIssued = delayedRetriesIssued;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof RecoverySnapshot)
                && phase == ((RecoverySnapshot) obj).phase
                && generation == ((RecoverySnapshot) obj).generation
                && delayedRetriesIssued == ((RecoverySnapshot) obj).delayedRetriesIssued;
    }

    @Override
    public final int hashCode() {
        // Enum hashCode is the identity hash, so this value can differ between process runs and
        // should not be stored.
        return Integer.hashCode(delayedRetriesIssued)
                + (Long.hashCode(generation) + phase.hashCode() * 31) * 31;
    }

    @Override
    public final String toString() {
        // The printed name is RecorderRecoverySnapshot rather than the class name, so search logs
        // for that text.
        return "RecorderRecoverySnapshot"
                + "(phase=" + phase
                + ", generation=" + generation
                + ", delayedRetriesIssued=" + delayedRetriesIssued
                + ")";
    }
}
