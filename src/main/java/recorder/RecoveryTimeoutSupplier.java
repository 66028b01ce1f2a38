package recorder;

import ai.lansalix.undercover.AudioCaptureService;
import functions.Producer;

public final class RecoveryTimeoutSupplier implements Producer {

    public final AudioCaptureService service;

    public final long generation;

    public RecoveryTimeoutSupplier(AudioCaptureService service, long generation) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final Object produce() {
        AudioCaptureService service = this.service;
        AudioCaptureService instance = AudioCaptureService.instance;
        return service.isCapturing(generation);
    }

}
