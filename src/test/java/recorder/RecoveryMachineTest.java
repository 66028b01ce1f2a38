/*
 * Plain JUnit tests of RecoveryMachine's decisions, run without Android. They cover retries per
 * generation, how the delays grow, how a failing reason ends recovery, and which calls are ignored
 * once the machine has failed or stopped. Decisions and snapshots are compared with equals.
 */
package recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecoveryMachineTest {

    @Test
    public void firstRetryIsImmediateThenDelaysGrowUntilTheReasonFails() {
        RecoveryMachine machine = new RecoveryMachine();
        assertEquals(new RecoveryRetry(1, 0, 0), machine.scheduleRetry("audio_read", 0));
        // A second request for the same generation 0, once its retry has been issued, is ignored.
        assertEquals(IgnoreDecision.INSTANCE, machine.scheduleRetry("audio_read", 0));
        // Each later generation waits longer: 100, then 500, then 1500 ms.
        assertEquals(new RecoveryRetry(2, 1, 100), machine.scheduleRetry("audio_read", 1));
        assertEquals(new RecoveryRetry(3, 2, 500), machine.scheduleRetry("audio_read", 2));
        assertEquals(new RecoveryRetry(4, 3, 1_500), machine.scheduleRetry("audio_read", 3));
        // At generation 4 the machine fails with the given reason instead of retrying, and is no
        // longer live.
        assertEquals(new RecoveryFailure("audio_init", 4), machine.scheduleRetry("audio_init", 4));
        assertFalse(machine.isLive(4));
        // After the failure, both further retries and failNow are ignored.
        assertEquals(IgnoreDecision.INSTANCE, machine.scheduleRetry("audio_read", 4));
        assertEquals(IgnoreDecision.INSTANCE, machine.failNow("audio_read", 4));
    }

    @Test
    public void beginRecoveryOnlyFromActiveAndFailNowOnlyForTheLiveGeneration() {
        RecoveryMachine machine = new RecoveryMachine();
        // From a fresh machine, beginRecovery issues the same immediate retry as a first
        // scheduleRetry.
        assertEquals(new RecoveryRetry(1, 0, 0), machine.beginRecovery());
        // A second beginRecovery is ignored, since the machine has already left its starting
        // phase.
        assertEquals(IgnoreDecision.INSTANCE, machine.beginRecovery());
        assertTrue(machine.canActivate(1));
        // failNow for a stale generation is ignored; only the live generation 1 fails.
        assertEquals(IgnoreDecision.INSTANCE, machine.failNow("audio_permission", 0));
        assertEquals(new RecoveryFailure("audio_permission", 1), machine.failNow("audio_permission", 1));
        assertEquals(new RecoverySnapshot(RecorderPhase.FAILED, 1, 0), machine.snapshot());
        assertFalse(machine.canActivate(1));

        RecoveryMachine stopped = new RecoveryMachine();
        // The phase field is set directly to put the machine in the stopped phase.
        stopped.phase = RecorderPhase.STOPPED;
        assertEquals(IgnoreDecision.INSTANCE, stopped.beginRecovery());
        assertEquals(IgnoreDecision.INSTANCE, stopped.scheduleRetry("audio_read", 0));
        assertFalse(stopped.isLive(0));
    }
}
