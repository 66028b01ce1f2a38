/*
 * Builds its views in code, then installs two static listeners on RecorderStatus. The status
 * listener rebuilds the state text from a status Map's state and optional code; the audio listener
 * adds each chunk's length to a running byte count. Both listeners redraw the status line. The
 * button starts the service when no capturing instance exists, and otherwise stops capture and the
 * service. Both listeners are cleared in onDestroy, so events that arrive later reach nothing.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import ai.lansalix.undercover.AudioCaptureService;
import recorder.RecorderStatus;

/** The capture screen: a status line and one button that starts or stops AudioCaptureService. */
public class BaseActivity extends Activity {

    private TextView statusLine;

    private Button control;

    private String state = "대기";

    /**
     * Total bytes of audio received since the activity was created; it is never reset, and
     * stopping capture leaves it as it is.
     */
    private long audioBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusLine = new TextView(this);
        control = new Button(this);
        control.setOnClickListener(view -> toggleCapture());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(statusLine);
        root.addView(control);
        setContentView(root);

        // Treats every status event as a Map; for example, state running with code audio_start
        // shows as "running (audio_start)", and without a code as just "running".
        RecorderStatus.statusSink = event -> {
            Map<?, ?> status = (Map<?, ?>) event;
            Object code = status.get("code");
            state = status.get("state") + (code != null ? " (" + code + ")" : "");
            showStatus();
        };
        RecorderStatus.audioListener = chunk -> {
            audioBytes += ((byte[]) chunk).length;
            showStatus();
        };
        showStatus();
        // The notification permission is added only from API 33, the level at which it became a
        // runtime permission.
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    private static boolean isCapturing(AudioCaptureService service) {
        // A missing instance and a live instance with a null suspend time both count as not
        // capturing.
        return service != null && service.getSuspendTime() != null;
    }

    private void toggleCapture() {
        Intent intent = new Intent(this, AudioCaptureService.class);
        // Read once: onDestroy may clear instance between a check and its use.
        AudioCaptureService service = AudioCaptureService.instance;
        if (!isCapturing(service)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            // The state text is set to stopped right here, instead of waiting for a status event.
            service.stopCapture(true);
            stopService(intent);
            state = "stopped";
        }
        showStatus();
    }

    private void showStatus() {
        statusLine.setText("상태: " + state + " · 오디오 " + audioBytes + " 바이트");
        control.setText(isCapturing(AudioCaptureService.instance) ? "중지" : "시작");
    }

    @Override
    protected void onDestroy() {
        RecorderStatus.statusSink = null;
        RecorderStatus.audioListener = null;
        super.onDestroy();
    }
}
