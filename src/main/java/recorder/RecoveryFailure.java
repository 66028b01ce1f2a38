/*
 * Decision that carries the failed generation and its code. RecoveryMachine returns it from
 * failNow and from scheduleRetry once the delay list is used up, after setting its phase to
 * FAILED.
 */
package recorder;

import checks.Checks;

/**
 * Delayed retries are exhausted, or recovery was failed outright.
 * Later input for the generation is ignored.
 */
public final class RecoveryFailure implements RecoveryDecision {
    public final long generation;

    public final String code;

    /**
     * Parameters come as code then generation, the reverse of the field order and of toString.
     */
    public RecoveryFailure(String code, long generation) {
        this.generation = generation;
        this.code = code;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecoveryFailure)) {
            return false;
        }
        RecoveryFailure recoveryFailure = (RecoveryFailure) obj;
        return generation == recoveryFailure.generation
                && Checks.equal(code, recoveryFailure.code);
    }

    @Override
    public final int hashCode() {
        // Hash is generation hash times 31 plus code hash; a null code would throw here.
        return code.hashCode() + (Long.hashCode(generation) * 31);
    }

    @Override
    public final String toString() {
        return "Fail(generation=" + generation + ", code=" + code + ")";
    }
}
