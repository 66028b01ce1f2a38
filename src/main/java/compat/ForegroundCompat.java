/*
 * Puts a service in the foreground with the given notification, under the capture service's
 * notification id, and declares the microphone service type.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import ai.lansalix.undercover.AudioCaptureService;

/** Starts the foreground with the microphone type (API 29 and up). */
public final class ForegroundCompat {

    private ForegroundCompat() {
    }

    public static void start(Service service, Notification notification) {
        service.startForeground(AudioCaptureService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
