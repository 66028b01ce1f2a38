package ai.lansalix.undercover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import recorder.RecorderStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureServiceTest {
    private final List<Object> statuses = new ArrayList<>();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private NotificationManager notifications;
    private ServiceController<AudioCaptureService> controller;

    @Before
    public void listen() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RecorderStatus.statusSink = statuses::add;
        RecorderStatus.audioListener = chunk -> heard.write((byte[]) chunk, 0, ((byte[]) chunk).length);
    }

    @After
    public void end() {
        if (controller != null) {
            controller.destroy();
        }
        RecorderStatus.statusSink = null;
        RecorderStatus.audioListener = null;
    }

    private static Map<String, String> status(String state, String code) {
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("type", "capture_status");
        expected.put("state", state);
        expected.put("reason", "recorder_restart");
        if (code != null) {
            expected.put("code", code);
        }
        return expected;
    }

    private String title() {
        Notification notification = shadowOf(notifications).getNotification(AudioCaptureService.NOTIFICATION_ID);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void startCommandCapturesAudioAndPostsRunning() throws Exception {
        byte[] first = Mic.audio(3_200, 1);
        byte[] second = Mic.audio(1_000, 2);
        Mic mic = Mic.install(first, second);
        controller = Robolectric.buildService(AudioCaptureService.class).create().startCommand(0, 1);
        AudioCaptureService service = controller.get();
        Mic.until(() -> heard.size() == first.length + second.length);

        assertEquals(AudioCaptureService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("meeting_capture", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(notifications.getNotificationChannel("meeting_capture"));
        assertEquals("UNDERCOVER 작전 진행 중", title());
        assertEquals("undercover-audio-capture", service.getCaptureThread().getName());
        assertEquals(List.of(status("running", null)), statuses);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(first);
        expected.write(second);
        assertArrayEquals(expected.toByteArray(), heard.toByteArray());

        Thread thread = service.getCaptureThread();
        controller.startCommand(0, 2);
        assertSame(thread, service.getCaptureThread());
    }
}
