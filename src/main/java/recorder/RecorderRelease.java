/*
 * Value that pairs a recorder session handle with a CountDownLatch. Only the latch is required at
 * construction. Equality compares both fields with Checks.equal, and the hash is the handle hash
 * times 31 plus the latch hash. CountDownLatch keeps Object identity equality, so two releases
 * match only when they share the same latch instance.
 */
package recorder;

import checks.Checks;
import jobs.RecorderSession;

import java.util.concurrent.CountDownLatch;

public final class RecorderRelease {

    public final RecorderSession handle;

    public final CountDownLatch completion;

    public RecorderRelease(RecorderSession handle, CountDownLatch completion) {
        Checks.requireParam(completion, "completion");
        this.handle = handle;
        this.completion = completion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecorderRelease)) {
            return false;
        }
        RecorderRelease recorderRelease = (RecorderRelease) obj;
        return Checks.equal(handle, recorderRelease.handle)
                && Checks.equal(completion, recorderRelease.completion);
    }

    @Override
    public final int hashCode() {
        return completion.hashCode() + (handle.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "RecorderRelease(handle=" + handle + ", completion=" + completion + ")";
    }
}
