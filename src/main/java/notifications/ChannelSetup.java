/*
 * Holds one lazily built notification channel. prepare builds it once under the class lock, and
 * create returns it, or null until prepare has run.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The notification channel of the capture notice (API 26 and up). */
public final class ChannelSetup {

    public static final String CHANNEL_ID = "meeting_capture";

    private static NotificationChannel channel;

    private ChannelSetup() {
    }

    public static synchronized void prepare() {
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, "회의 녹음", NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static synchronized NotificationChannel create() {
        return channel;
    }
}
