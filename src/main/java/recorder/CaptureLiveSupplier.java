/*
 * Binds a service to one generation, so code that takes a plain Supplier of Boolean, such as
 * RecorderSession.start, can ask whether that generation is still capturing.
 */
package recorder;

import ai.lansalix.undercover.AudioCaptureService;

import java.util.function.Supplier;

public final class CaptureLiveSupplier implements Supplier<Boolean> {

    public final AudioCaptureService service;

    public final long generation;

    public CaptureLiveSupplier(AudioCaptureService service, long generation) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final Boolean get() {
        return service.isCapturing(generation);
    }

}
