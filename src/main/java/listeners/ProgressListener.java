/*
 * Single-method callback that takes an untyped event; each caller casts it to the type it expects.
 */
package listeners;

/** Receives an event on the main thread: a status Map, or a byte[] chunk of audio. */
public interface ProgressListener {
    void onProgress(Object event);
}
