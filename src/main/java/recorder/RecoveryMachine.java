/*
 * Tracks recorder recovery as a phase plus a generation counter, with all public decisions taken
 * under the instance lock. From ACTIVE, beginRecovery or scheduleRetry bumps the generation,
 * enters RECOVERING and returns an immediate retry. Each later scheduleRetry for the current
 * generation bumps it again and returns the next configured delay until the list runs out, which
 * turns the machine FAILED. Callers must pass back the generation from the latest decision,
 * because any older one is ignored. failNow ends a live generation in FAILED.
 */
package recorder;

import checks.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Decision logic for delayed audio recorder recovery. The caller schedules
 * retries with the returned delay; this class never sleeps.
 */
public final class RecoveryMachine {

    /**
     * Copies the static 100/500/1500 ms list into this machine's own list and rejects any negative
     * delay before use.
     */
    public RecoveryMachine() {
        Checks.requireParam(retryDelaysMillis, "retryDelaysMillis");
        this.retryDelays = new ArrayList<>(retryDelaysMillis);
        this.phase = RecorderPhase.ACTIVE;
        // An empty list skips validation; with no delays, the first scheduleRetry made while
        // RECOVERING fails at once.
        if (!this.retryDelays.isEmpty()) {
            Iterator<Long> iterator = this.retryDelays.iterator();
            while (iterator.hasNext()) {
                long delay = iterator.next();
                if (delay < 0) {
                    throw new IllegalArgumentException("retry delays must not be negative");
                }
            }
        }
    }

    public final synchronized RecoveryDecision beginRecovery() {
        if (phase != RecorderPhase.ACTIVE) {
            return IgnoreDecision.INSTANCE;
        }
        // Incrementing first makes every decision issued under an older generation stale, since
        // liveness is checked by exact equality.
        long nextGeneration = ++generation;
        phase = RecorderPhase.RECOVERING;
        delayedRetriesIssued = 0;
        return new RecoveryRetry(nextGeneration, 0, 0L);
    }

    public final synchronized RecoveryDecision failNow(String code, long generation) {
        if (!isLiveGeneration(generation)) {
            return IgnoreDecision.INSTANCE;
        }
        phase = RecorderPhase.FAILED;
        return new RecoveryFailure(code, this.generation);
    }

    public final synchronized boolean isLive(long generation) {
        return isLiveGeneration(generation);
    }

    /**
     * Reads phase and generation without taking the lock, so callers outside this class should use
     * the synchronized isLive.
     */
    public final boolean isLiveGeneration(long generation) {
        return generation == this.generation
                && phase != RecorderPhase.STOPPED
                && phase != RecorderPhase.FAILED;
    }

    /** True while the generation is live and recovering: enough audio then makes it ACTIVE again. */
    public final synchronized boolean canActivate(long generation) {
        return isLiveGeneration(generation) && phase == RecorderPhase.RECOVERING;
    }

    /**
     * All three values are read under the same lock, so they describe a single moment.
     */
    public final synchronized RecoverySnapshot snapshot() {
        return new RecoverySnapshot(phase, generation, delayedRetriesIssued);
    }

    public final synchronized RecoveryDecision scheduleRetry(String reason, long generation) {
        if (!isLiveGeneration(generation)) {
            return IgnoreDecision.INSTANCE;
        }
        RecorderPhase currentPhase = this.phase;
        // From ACTIVE the first retry runs at once; later ones use the configured delays.
        if (currentPhase == RecorderPhase.ACTIVE) {
            long nextGeneration = ++this.generation;
            this.phase = RecorderPhase.RECOVERING;
            this.delayedRetriesIssued = 0;
            return new RecoveryRetry(nextGeneration, 0, 0L);
        }
        if (currentPhase != RecorderPhase.RECOVERING) {
            return IgnoreDecision.INSTANCE;
        }
        // With the 100/500/1500 list: after the immediate retry at generation g+1, three calls
        // give attempts 1, 2 and 3 with 100, 500 and 1500 ms at generations g+2 to g+4; the next
        // call for g+4 finds 3 >= 3 and fails.
        if (delayedRetriesIssued >= retryDelays.size()) {
            this.phase = RecorderPhase.FAILED;
            return new RecoveryFailure(reason, this.generation);
        }
        // The delay is read before the counter is incremented, so attempt 1 uses index 0.
        long delay = retryDelays.get(this.delayedRetriesIssued).longValue();
        int attempt = ++this.delayedRetriesIssued;
        long nextGeneration = ++this.generation;
        return new RecoveryRetry(nextGeneration, attempt, delay);
    }

    public final List<Long> retryDelays;

    /**
     * Starts at 0, so the first decision carries generation 1.
     */
    public long generation;

    public RecorderPhase phase;

    /**
     * Index of the next delay to hand out; reset to 0 each time recovery starts from ACTIVE.
     */
    public int delayedRetriesIssued;

    public static final List<Long> retryDelaysMillis =
            Arrays.asList(new Long[]{100L, 500L, 1500L});

}
