/*
 * Scripted audio source for Robolectric's AudioRecord shadow. install queues a sequence of reads
 * and registers the instance as the source, so every AudioRecord read in the test takes the next
 * entry. The queue is polled under the instance lock, because reads come from the capture thread
 * while drained may be called from another. until polls a condition on the test thread while
 * letting the main looper run whatever is due.
 */
package ai.lansalix.undercover;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

/** The test's microphone: each read takes the next scripted chunk (byte[]) or error code (Integer), then 0. */
final class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final ArrayDeque<Object> script = new ArrayDeque<>();

    static Mic install(Object... reads) {
        Mic mic = new Mic();
        mic.script.addAll(Arrays.asList(reads));
        ShadowAudioRecord.setSource(mic);
        return mic;
    }

    static byte[] audio(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i * 7 + seed, truncated to a byte, so chunks with different seeds differ;
            // seed 1 starts 1, 8, 15.
            bytes[i] = (byte) (i * 7 + seed);
        }
        return bytes;
    }

    synchronized boolean drained() {
        return script.isEmpty();
    }

    @Override
    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        Object next;
        synchronized (this) {
            next = script.poll();
        }
        if (next instanceof Integer) {
            // An Integer entry is returned as the read's result, standing for an AudioRecord error
            // code.
            return (Integer) next;
        }
        if (next == null) {
            try {
                // Once the script is empty, each read sleeps briefly and returns 0, so a capture
                // loop reading nothing does not spin.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        byte[] chunk = (byte[]) next;
        // The chunk must fit in the buffer from offset; the size argument is not consulted.
        System.arraycopy(chunk, 0, buffer, offset, chunk.length);
        return chunk.length;
    }

    /** Runs the main looper's due tasks until done holds, for at most five seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
