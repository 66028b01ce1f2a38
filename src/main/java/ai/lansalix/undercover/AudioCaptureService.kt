/*
 * Runs microphone capture inside an Android foreground service, reading 16 kHz mono 16-bit PCM on
 * its own thread and posting each chunk to a listener on the main thread. onStartCommand promotes
 * the service to the foreground and starts the capture thread only when the recovery machine is
 * ACTIVE or RECOVERING; in any other phase it ends the service. The mutable fields are guarded by
 * lock, and stateChanged is signalled whenever something that awaitActive or awaitPrevious waits
 * on changes. Each released session is queued with its completion latch, so a new recorder can
 * wait for the previous one to finish releasing.
 */
package ai.lansalix.undercover

import app.eventbus.EventTask
import app.eventbus.PayloadTask
import jobs.RecorderSession
import compat.ForegroundCompat
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import notifications.ChannelSetup
import recorder.CaptureContinue
import recorder.CaptureStopped
import recorder.FailedOutcome
import recorder.FailedState
import recorder.IgnoreDecision
import recorder.ReadyState
import recorder.RecorderFailure
import recorder.RecorderPhase
import recorder.RecorderRelease
import recorder.RecorderState
import recorder.RecorderStatus
import recorder.RecoveryDecision
import recorder.RecoveryMachine
import recorder.RecoveryRetry
import recorder.RecoveryTimeoutRunnable
import recorder.CaptureLiveSupplier
import tasks.InterruptRunnable
import androidx.core.app.NotificationCompat
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AudioCaptureService : Service() {
    /**
     * Guards capturing, session, sessionQueue, startId, resumeAt and generation; stateChanged is
     * this lock's condition, so waiters must hold it.
     */
    @JvmField val lock = ReentrantLock()
    @JvmField val captureState = RecoveryMachine()
    /**
     * Sessions still releasing, oldest first; entries whose latch has reached zero are pruned by
     * enqueueSession and awaitPrevious.
     */
    val sessionQueue = ArrayDeque<RecorderRelease>()
    val stateChanged: Condition = lock.newCondition()
    val mainHandler = Handler(Looper.getMainLooper())
    var captureThread: Thread? = null
    @JvmField var session: RecorderSession? = null
    @JvmField var capturing = false
    var failureNotified = false
    var startId = 0
    /**
     * Generation from the pending retry decision; cleared when capture runs, fails or stops.
     */
    @JvmField var resumeAt: Long? = null
    /**
     * Service-side token bumped on each transition (running, retry, failure, stop); after a retry
     * its new value is handed to RecoveryTimeoutRunnable.
     */
    @JvmField var generation = 0L

    override fun onCreate() {
        super.onCreate()
        // Published in the companion so other components can reach the running service; onDestroy
        // clears it only if it still points here.
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelSetup.prepare()
            manager.createNotificationChannel(ChannelSetup.create())
        }
        val notification = buildNotification("회의 오디오를 안전하게 기록하고 있습니다.", true)
        // Foreground must be entered on every start command before any early stop, since the
        // service may have been started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundCompat.start(this, notification)
        else startForeground(NOTIFICATION_ID, notification)

        var newThread: Thread? = null
        var endPhase: RecorderPhase? = null
        // The decision is made under the lock, but the thread is started and the service stopped
        // outside it.
        lock.withLock {
            this.startId = startId
            val phase = captureState.snapshot().phase
            if (phase == RecorderPhase.ACTIVE || phase == RecorderPhase.RECOVERING) {
                capturing = true
                // Reuses a still-running capture thread rather than starting a second reader.
                if (captureThread?.isAlive != true) {
                    newThread = Thread(EventTask(7, this), "undercover-audio-capture").also { captureThread = it }
                }
            } else endPhase = phase
        }
        newThread?.start()
        when (endPhase) {
            // FAILED detaches the notification, so the failure message stays visible after the
            // service stops.
            RecorderPhase.FAILED -> { failureNotified = true; showNotification("녹음이 중단되었습니다. 앱에서 다시 시작해 주세요.", false); stopForeground(STOP_FOREGROUND_DETACH); stopSelfResult(startId) }
            RecorderPhase.STOPPED -> { cancelNotification(); stopSelfResult(startId) }
            else -> Unit
        }
        return START_NOT_STICKY
    }

    /**
     * Returns null when capture ends because it was stopped or its generation is no longer live,
     * or a RecorderFailure naming the read or start error. Whatever the path, the finally block
     * releases the recorder and queues its latch.
     */
    fun runCapture(recorder: RecorderSession, generation: Long): RecorderFailure? {
        var started = false
        lock.withLock {
            if (capturing && captureState.isLive(generation)) { session = recorder; started = true }
        }
        // A recorder that was never published must still be released and queued so awaitPrevious
        // can wait on it.
        if (!started) { endSession(recorder); return null }
        try {
            when (val outcome = recorder.start(CaptureLiveSupplier(this, generation))) {
                is CaptureStopped -> return null
                is FailedOutcome -> return outcome.failure
                is CaptureContinue -> Unit
                else -> throw NoWhenBranchMatchedException()
            }
            lock.withLock {
                // Rechecked after start(), because a stop may have happened while the recorder was
                // starting.
                if (!capturing || !captureState.isLive(generation)) return null
                resumeAt = null
                this.generation++
                RecorderStatus.postCaptureStatus("running", null)
                showNotification("회의 오디오를 안전하게 기록하고 있습니다.", true)
            }

            // 3,200 bytes is 100 ms of audio at 32,000 bytes per second.
            val buffer = ByteArray(3_200)
            var total = 0
            var stable = false
            while (isCapturing(generation)) {
                val read = try {
                    recorder.audioRecord.read(buffer, 0, buffer.size)
                } catch (e: SecurityException) {
                    return RecorderFailure("audio_permission", true)
                } catch (e: IllegalStateException) {
                    return RecorderFailure("audio_read_invalid_operation", false)
                } catch (e: Exception) {
                    return RecorderFailure("audio_read", false)
                }
                // Rechecked after the blocking read, so audio read after a stop is dropped.
                if (!isCapturing(generation)) return null
                when {
                    read > 0 -> {
                        total += read
                        lock.withLock {
                            if (!capturing || !captureState.isLive(generation)) return null
                            // Copied because buffer is overwritten by the next read while the
                            // posted task runs later.
                            val chunk = buffer.copyOf(read)
                            val listener = RecorderStatus.audioListener
                            if (listener != null) {
                                RecorderStatus.mainHandler.post(PayloadTask(listener, 10, chunk))
                            }
                            // Enough audio has arrived since start: mark the capture as active again.
                            if (!stable && total >= 64_000) {
                                // 64,000 bytes at 16,000 Hz mono 16-bit (32,000 bytes per second)
                                // is two seconds of audio. The phase is changed under
                                // captureState's own monitor, the same one stopCapture uses
                                // for its writes.
                                synchronized(captureState) {
                                    if (captureState.canActivate(generation)) {
                                        captureState.phase = RecorderPhase.ACTIVE
                                        captureState.delayedRetriesIssued = 0
                                    }
                                }
                                stable = true
                            }
                        }
                    }
                    read == 0 -> Unit
                    // Dead-object and invalid-operation errors are non-terminal (retry), while a
                    // bad value is terminal, matching the flags used when exceptions are caught
                    // above.
                    read == AudioRecord.ERROR_DEAD_OBJECT -> return RecorderFailure("audio_read_dead_object", false)
                    read == AudioRecord.ERROR_BAD_VALUE -> return RecorderFailure("audio_read_bad_value", true)
                    read == AudioRecord.ERROR_INVALID_OPERATION -> return RecorderFailure("audio_read_invalid_operation", false)
                    else -> return RecorderFailure("audio_read", false)
                }
            }
            return null
        } finally {
            // Release runs outside the lock; the latch it returns is queued before session is
            // cleared, so a waiting starter sees it.
            val completion = recorder.release()
            lock.withLock {
                enqueueSession(recorder, completion)
                if (session === recorder) session = null
                stateChanged.signalAll()
            }
        }
    }

    /**
     * Yields ReadyState with a new session or FailedState with a code; configuration and
     * permission errors are terminal, init errors retryable.
     */
    fun createRecorder(): RecorderState {
        val minimum = try {
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        } catch (e: Exception) {
            return FailedState(RecorderFailure("audio_config", true))
        }
        if (minimum <= 0) return FailedState(RecorderFailure("audio_config", true))

        val audioRecord = try {
            // Buffer is at least 6,400 bytes (200 ms); if the minimum reported is 1,280, 6,400 is
            // used, and if it is 8,192, that is kept.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, 6_400),
            )
        } catch (e: SecurityException) {
            return FailedState(RecorderFailure("audio_permission", true))
        } catch (e: IllegalArgumentException) {
            return FailedState(RecorderFailure("audio_config", true))
        } catch (e: Exception) {
            return FailedState(RecorderFailure("audio_init", false))
        }
        // The session is built before the state check so endSession can release and queue it.
        val recorder = RecorderSession(this, audioRecord)
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            endSession(recorder)
            return FailedState(RecorderFailure("audio_init", false))
        }
        return ReadyState(recorder)
    }

    override fun onDestroy() {
        // Stopping first lets the capture loop see capturing false and exit, then the join waits
        // up to 1.5 s; joining is skipped when running on the capture thread itself.
        stopCapture(cancelFinalStatus = false)
        val thread = lock.withLock { captureThread }
        if (thread !== Thread.currentThread() && thread != null) {
            try { thread.join(1_500) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        }
        val oldRecorder = lock.withLock {
            captureThread = null
            session.also { session = null }
        }
        oldRecorder?.release()
        // A failure notification is left in place so the user still sees it.
        if (!failureNotified) cancelNotification()
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun isCapturing(generation: Long): Boolean = lock.withLock { capturing && captureState.isLive(generation) }

    /**
     * Returns the machine's generation rather than a time, or null when not capturing or STOPPED
     * or FAILED.
     */
    fun getSuspendTime(): Long? = lock.withLock {
        val state = captureState.snapshot()
        if (!capturing || state.phase == RecorderPhase.STOPPED || state.phase == RecorderPhase.FAILED) null
        else state.generation
    }

    /**
     * Terminal failures go to failNow and others to scheduleRetry; only a RecoveryRetry changes
     * status, the notification and the generation, then posts a 10 s timeout carrying the token
     * just set.
     */
    fun handleReadResult(generation: Long, failure: RecorderFailure): RecoveryDecision {
        return lock.withLock {
            if (!capturing) return IgnoreDecision.INSTANCE
            val decision = if (failure.terminal) captureState.failNow(failure.code, generation) else captureState.scheduleRetry(failure.code, generation)
            if (decision is RecoveryRetry) {
                RecorderStatus.postCaptureStatus("suspended", failure.code)
                showNotification("오디오 신호를 복구하고 있습니다.", true)
                resumeAt = decision.generation
                this.generation++
                val token = this.generation
                mainHandler.postDelayed(RecoveryTimeoutRunnable(this, decision.generation, token), 10_000L)
                stateChanged.signalAll()
            }
            decision
        }
    }

    /**
     * Acts only once the machine is already FAILED and capture is still flagged on; capturing is
     * cleared inside, so a second call does nothing. stopSelfResult runs after the lock is
     * released.
     */
    fun handleFailure(message: String) {
        var stop: Int? = null
        lock.withLock {
            if (capturing && captureState.snapshot().phase == RecorderPhase.FAILED) {
                capturing = false
                failureNotified = true
                resumeAt = null
                generation++
                RecorderStatus.postCaptureStatus("failed", message)
                showNotification("녹음이 중단되었습니다. 앱에서 다시 시작해 주세요.", false)
                stopForeground(STOP_FOREGROUND_DETACH)
                stateChanged.signalAll()
                stop = startId
            }
        }
        stop?.let(::stopSelfResult)
    }

    /**
     * Used for sessions that never reached the capture loop; the release happens outside the lock,
     * like in runCapture.
     */
    fun endSession(recorder: RecorderSession) {
        val completion = recorder.release()
        lock.withLock {
            enqueueSession(recorder, completion)
            stateChanged.signalAll()
        }
    }

    /**
     * Prunes finished entries and adds the recorder only if it is not already queued; with queue
     * [A(done), B(pending)] and recorder B, A is removed and nothing is added.
     */
    fun enqueueSession(recorder: RecorderSession, completion: CountDownLatch) {
        val iterator = sessionQueue.iterator()
        var alreadyQueued = false
        while (iterator.hasNext()) {
            val queued = iterator.next()
            if (queued.completion.count == 0L) { iterator.remove(); continue }
            if (queued.handle === recorder) alreadyQueued = true
        }
        if (!alreadyQueued) sessionQueue.addLast(RecorderRelease(recorder, completion))
    }

    /**
     * Blocks while the generation stays live, waking on each signal; true means capture was still
     * live when the timeout ran out, false means it was stopped or superseded, or the thread was
     * interrupted.
     */
    fun awaitActive(generation: Long, timeoutMillis: Long): Boolean {
        return lock.withLock {
            var remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
            while (remaining > 0 && capturing && captureState.isLive(generation)) {
                try { remaining = stateChanged.awaitNanos(remaining) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return false }
            }
            capturing && captureState.isLive(generation)
        }
    }

    // Waits until earlier recorder sessions have finished releasing.
    fun awaitPrevious(generation: Long): Boolean {
        // Each pass drops finished heads and then waits on the oldest unfinished release; true
        // once the queue is empty.
        while (true) {
            var nextRecorder: RecorderRelease? = null
            lock.withLock {
                if (!capturing || !captureState.isLive(generation)) return false
                while (true) {
                    val candidate = sessionQueue.firstOrNull() ?: break
                    if (candidate.completion.count == 0L) sessionQueue.removeFirst() else break
                }
                nextRecorder = sessionQueue.firstOrNull()
            }
            val previous = nextRecorder ?: return true
            // The wait is capped at 100 ms, then the loop rechecks liveness, so a stop during the
            // wait ends it with false.
            try { previous.completion.await(STARTUP_OVERLAP_TIMEOUT_MS, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return false }
        }
    }

    /**
     * Stops capture idempotently for the machine phase, but always bumps the service generation
     * and wakes every waiter.
     */
    fun stopCapture(cancelFinalStatus: Boolean) {
        val oldRecorder = lock.withLock {
            capturing = false
            synchronized(captureState) {
                // Written under captureState's monitor, the same one the capture loop uses when
                // marking ACTIVE.
                if (captureState.phase != RecorderPhase.STOPPED) {
                    // The generation is bumped only on the transition into STOPPED, so repeated stops
                    // leave it unchanged.
                    captureState.generation++
                    captureState.phase = RecorderPhase.STOPPED
                    captureState.delayedRetriesIssued = 0
                }
            }
            resumeAt = null
            generation++
            if (cancelFinalStatus) { failureNotified = false; cancelNotification() }
            stateChanged.signalAll()
            session
        }
        // The current session is handed to a daemon interrupt thread, and release is also called
        // here, outside the lock.
        if (oldRecorder != null) Thread(InterruptRunnable(oldRecorder, null, this, 6), "undercover-audio-interrupt").apply { isDaemon = true; start() }
            .also { oldRecorder.release() }
    }

    fun cancelNotification() {
        @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    fun showNotification(message: String, ongoing: Boolean) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(message, ongoing))
    }

    /**
     * Ongoing notifications cannot be swiped away and do not auto-cancel; stopped ones use another
     * title and auto-cancel when tapped.
     */
    fun buildNotification(message: String, ongoing: Boolean): Notification {
        val builder = NotificationCompat.Builder(this, ChannelSetup.CHANNEL_ID)
        builder.setContentTitle(if (ongoing) "UNDERCOVER 작전 진행 중" else "UNDERCOVER 녹음 중단")
        builder.setContentText(message)
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
        builder.setOngoing(ongoing)
        builder.setAutoCancel(!ongoing)
        return builder.build()
    }

    companion object {
        const val NOTIFICATION_ID = 4375
        private const val SAMPLE_RATE = 16_000
        /**
         * Bound on each single wait in awaitPrevious, not on the total wait.
         */
        private const val STARTUP_OVERLAP_TIMEOUT_MS = 100L

        @JvmField @Volatile var instance: AudioCaptureService? = null
    }
}
