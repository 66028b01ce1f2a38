package recorder;

/**
 * The trigger is stale (superseded generation) or the machine's phase
 * does not accept it.
 */
public final class IgnoreDecision implements RecoveryDecision {
    /**
     * Shared instance. Equals still accepts any IgnoreDecision, so all instances are
     * interchangeable and share one fixed hash.
     */
    public static final IgnoreDecision INSTANCE = new IgnoreDecision();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IgnoreDecision)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1275766434;
    }

    @Override
    public final String toString() {
        return "Ignore";
    }
}
