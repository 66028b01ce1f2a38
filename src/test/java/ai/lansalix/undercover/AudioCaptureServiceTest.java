/*
 * Robolectric tests of the capture service, driven by the scripted Mic. Each test installs reads,
 * starts the service through a ServiceController, and polls with Mic.until while the capture
 * thread runs. Setup grants the record-audio permission and points both static RecorderStatus
 * listeners at local collectors, so every status Map lands in statuses and every audio chunk in
 * heard. Teardown destroys any service still held and clears the listeners. Assertions cover
 * status sequences, the notification's title, text and flags, the foreground and self-stop state,
 * the recovery snapshot and session release.
 */
package ai.lansalix.undercover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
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

import jobs.RecorderSession;
import recorder.RecorderFailure;
import recorder.RecorderPhase;
import recorder.RecorderStatus;
import recorder.RecoverySnapshot;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureServiceTest {
    private final List<Object> statuses = new ArrayList<>();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private NotificationManager notifications;
    /**
     * Set by start or by a test directly. Tests that destroy the service themselves set it to null
     * so that end does not destroy it a second time.
     */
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

    /**
     * Builds the exact Map a capture_status event must equal. The reason is always
     * recorder_restart, and the code entry is left out when null: status("running", null) has
     * three entries, status("failed", "audio_permission") has four.
     */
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

    private Notification notice() {
        // Null when no notification with that id is posted, which the stop and destroy tests
        // assert.
        return shadowOf(notifications).getNotification(AudioCaptureService.NOTIFICATION_ID);
    }

    private String title() {
        return notice().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private AudioCaptureService start() throws InterruptedException {
        // Creates the service, sends a start command with id 1, and waits for a first status, so
        // the service has reported running or failed before the test goes on.
        controller = Robolectric.buildService(AudioCaptureService.class).create().startCommand(0, 1);
        Mic.until(() -> !statuses.isEmpty());
        return controller.get();
    }

    private void assertFailedNotice(String code) throws InterruptedException {
        // Waits for the self-stop, then checks that the last status is the failure with this code
        // and that the notice can be dismissed: not ongoing, auto-cancelled, and out of the
        // foreground.
        Mic.until(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(status("failed", code), statuses.get(statuses.size() - 1));
        assertEquals("UNDERCOVER 녹음 중단", title());
        assertEquals("녹음이 중단되었습니다. 앱에서 다시 시작해 주세요.",
                notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, notice().flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue((notice().flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void startCommandCapturesAudioAndPostsRunning() throws Exception {
        // Chunks of 3200 and 1000 bytes with different seeds, so heard shows both their content
        // and their order.
        byte[] first = Mic.audio(3_200, 1);
        byte[] second = Mic.audio(1_000, 2);
        Mic.install(first, second);
        AudioCaptureService service = start();
        // 3200 + 1000 = 4200 bytes. After that every read returns 0, and the status list still
        // holds only running.
        Mic.until(() -> heard.size() == first.length + second.length);

        assertEquals(AudioCaptureService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("meeting_capture", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(notifications.getNotificationChannel("meeting_capture"));
        assertEquals("UNDERCOVER 작전 진행 중", title());
        // The capture work runs on a named thread of its own.
        assertEquals("undercover-audio-capture", service.getCaptureThread().getName());
        assertEquals(List.of(status("running", null)), statuses);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(first);
        expected.write(second);
        assertArrayEquals(expected.toByteArray(), heard.toByteArray());

        Thread thread = service.getCaptureThread();
        // A second start command must reuse the same capture thread, not start another.
        controller.startCommand(0, 2);
        assertSame(thread, service.getCaptureThread());
    }

    @Test
    public void readFailureRecoversWithNewRecorderAndResetsRetries() throws Exception {
        byte[] before = Mic.audio(1_000, 3);
        // Slots: 1000 bytes, two dead-object errors, then twenty chunks of 3200 bytes at indices 3
        // to 22.
        Object[] reads = new Object[23];
        reads[0] = before;
        reads[1] = AudioRecord.ERROR_DEAD_OBJECT;
        reads[2] = AudioRecord.ERROR_DEAD_OBJECT;
        for (int i = 3; i < reads.length; i++) {
            reads[i] = Mic.audio(3_200, i);
        }
        Mic.install(reads);
        AudioCaptureService service = start();
        // 1000 + 20 × 3200 = 65000 bytes, everything the script holds.
        Mic.until(() -> heard.size() == 1_000 + 64_000);
        Mic.until(() -> service.captureState.snapshot().phase == RecorderPhase.ACTIVE);

        // Each dead-object read is reported as suspended with the read's code, and running follows
        // once a new recorder has started.
        assertEquals(List.of(status("running", null), status("suspended", "audio_read_dead_object"),
                status("running", null), status("suspended", "audio_read_dead_object"),
                status("running", null)), statuses);
        // The first retry took generation 1, the delayed one 2; two seconds of audio made it ACTIVE.
        assertEquals(new RecoverySnapshot(RecorderPhase.ACTIVE, 2, 0), service.captureState.snapshot());
        // After recovery the notice title is back to the one shown while capturing.
        assertEquals("UNDERCOVER 작전 진행 중", title());
    }

    @Test
    public void fourthDelayedRetryFailsAfterWaiting100500And1500Millis() throws Exception {
        // Five dead-object reads: four are retried, and the fifth exhausts the retries.
        Mic.install(AudioRecord.ERROR_DEAD_OBJECT, AudioRecord.ERROR_DEAD_OBJECT, AudioRecord.ERROR_DEAD_OBJECT,
                AudioRecord.ERROR_DEAD_OBJECT, AudioRecord.ERROR_DEAD_OBJECT);
        long began = System.nanoTime();
        AudioCaptureService service = start();
        Mic.until(() -> statuses.contains(status("failed", "audio_read_dead_object")));

        // The first retry waits nothing, so at least 100 + 500 + 1500 = 2100 ms lie between the
        // start and the failure.
        assertTrue(Duration.ofNanos(System.nanoTime() - began).toMillis() >= 2_100);
        // One suspended status for each retried error; the fifth error goes straight to failed.
        assertEquals(4, statuses.stream().filter(status("suspended", "audio_read_dead_object")::equals).count());
        // The first recorder and each of the four retried recorders posted running.
        assertEquals(5, statuses.stream().filter(status("running", null)::equals).count());
        assertFailedNotice("audio_read_dead_object");
        // Once capture has failed, the suspend time reads null, as it does before any start.
        assertNull(service.getSuspendTime());
    }

    @Test
    public void recoveryThatDoesNotResumeTimesOutAfterTenSeconds() throws Exception {
        // Empty script: every read returns 0, so the capture thread meets no failure of its own.
        Mic.install();
        AudioCaptureService service = start();
        // A failure that the capture thread did not see: nothing resumes the recovery.
        service.handleReadResult(0, new RecorderFailure("audio_read", false));
        // Waits until the capture thread has exited, then moves the main looper's clock by hand.
        Mic.until(() -> !service.getCaptureThread().isAlive());
        // At 9999 ms, one short of the timeout, recovery is still suspended and the notice shows
        // the recovering text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_999));
        assertEquals(List.of(status("running", null), status("suspended", "audio_read")), statuses);
        assertEquals("오디오 신호를 복구하고 있습니다.", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The last millisecond reaches 10000 ms, and recovery fails with audio_recovery_timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFailedNotice("audio_recovery_timeout");
    }

    @Test
    public void terminalFailuresFailAtOnceAndTheNoticeOutlivesTheService() throws Exception {
        // A bad-value read is not retried: exactly running then failed, with no suspended status
        // between them.
        Mic.install(AudioRecord.ERROR_BAD_VALUE);
        AudioCaptureService service = start();
        Mic.until(() -> statuses.size() == 2);
        assertEquals(status("running", null), statuses.get(0));
        assertFailedNotice("audio_read_bad_value");

        // A later start command on the failed service shows the notice again and stops.
        notifications.cancelAll();
        controller.startCommand(0, 2);
        // The stopSelf result id is the latest command's start id, 2, so the failed service stops
        // again on every new command.
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertEquals("UNDERCOVER 녹음 중단", title());
        controller.destroy();
        controller = null;
        // The failure notice stays posted after the service is destroyed.
        assertEquals("UNDERCOVER 녹음 중단", title());

        statuses.clear();
        // With the permission denied, a fresh service fails before it ever posts running.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        assertEquals(List.of(status("failed", "audio_permission")), statuses);
        assertFailedNotice("audio_permission");
    }

    @Test
    public void stopReleasesTheSessionOnceAndSuspendTimeFollowsCapture() throws Exception {
        Mic.install(Mic.audio(3_200, 4));
        // Created without a start command, so the suspend time can be checked before capture
        // begins.
        controller = Robolectric.buildService(AudioCaptureService.class).create();
        AudioCaptureService service = controller.get();
        assertNull(service.getSuspendTime());
        controller.startCommand(0, 1);
        Mic.until(() -> heard.size() == 3_200);
        // 0 while capturing with no suspension.
        assertEquals(Long.valueOf(0), service.getSuspendTime());
        RecorderSession recorder = service.session;

        // Stopping twice must leave the session released only once.
        service.stopCapture(true);
        service.stopCapture(true);
        service.getCaptureThread().join(1_500);
        assertFalse(service.getCaptureThread().isAlive());
        assertEquals(new RecoverySnapshot(RecorderPhase.STOPPED, 1, 0), service.captureState.snapshot());
        assertNull(service.getSuspendTime());
        // STATE_UNINITIALIZED shows that the AudioRecord was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.audioRecord.getState());
        // The released session is the last handle in the service's session queue.
        assertSame(recorder, service.getSessionQueue().peekLast().handle);
        assertNull(notice());

        // A start command reaching the stopped machine cancels the notice and stops.
        controller.startCommand(0, 2);
        // The stop already cleared the notice; a new command leaves it cleared and stops the
        // service.
        assertNull(notice());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyJoinsTheCaptureThreadReleasesTheRecorderAndCancelsTheNotice() throws Exception {
        Mic.install(Mic.audio(3_200, 5));
        AudioCaptureService service = start();
        Mic.until(() -> heard.size() == 3_200);
        RecorderSession recorder = service.session;
        Thread thread = service.getCaptureThread();

        // isAlive is checked right after this call, so destroy must have joined the capture thread
        // before it returns.
        controller.destroy();
        controller = null;
        assertFalse(thread.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.audioRecord.getState());
        assertNull(notice());
        // Destroy also clears the static instance.
        assertNull(AudioCaptureService.instance);
    }
}
