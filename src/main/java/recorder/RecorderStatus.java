/*
 * Static holder of two volatile listener slots and a main-looper Handler. postCaptureStatus builds
 * an insertion-ordered map of type, state, the fixed reason "recorder_restart" and an optional
 * code, then posts it as an EventTask built with the constant 6.
 */
package recorder;

import android.os.Handler;
import android.os.Looper;

import collections.MapUtils;
import app.eventbus.EventTask;
import listeners.ProgressListener;
import tuples.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts recorder {@code capture_status} events on the main thread.
 */
public abstract class RecorderStatus {

    public static volatile ProgressListener statusSink;

    public static volatile ProgressListener audioListener;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postCaptureStatus(String state, String code) {
        Map<String, String> data = new LinkedHashMap<>(MapUtils.capacityFor(3));
        MapUtils.putAll(data, new KeyValue[]{
                new KeyValue("type", "capture_status"),
                new KeyValue("state", state),
                new KeyValue("reason", "recorder_restart"),
        });
        // A null code is left out instead of stored, so receivers see no code key at all.
        if (code != null) {
            data.put("code", code);
        }
        // Posting defers the event to a later turn of the main looper, even when the caller is
        // already on the main thread.
        mainHandler.post(new EventTask(6, data));
    }

}
