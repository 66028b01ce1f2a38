/*
 * Robolectric tests of MainActivity. One checks the requested orientation on a default and a
 * sw600dp configuration, and the permissions asked for at launch. The other drives the start/stop
 * button against a service built from the intent the click produced, with a scripted two-chunk
 * mic, and prints the status line at each step.
 */
package ai.lansalix.undercover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensAsksForPermissionsAndFollowsUserRotationOnlyFrom600dp() {
        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the default configuration the orientation is left unspecified, and both record-audio
        // and notification permissions are requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, phone.getRequestedOrientation());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(phone).getLastRequestedPermission().requestedPermissions);

        // A smallest width of 600dp switches the requested orientation to follow the user's
        // rotation.
        RuntimeEnvironment.setQualifiers("sw600dp");
        MainActivity tablet = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, tablet.getRequestedOrientation());
    }

    /** Also the app's run in its host (README): prints the status line as it goes. */
    @Test
    public void buttonStartsCaptureShowsStatusAndBytesThenStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Mic.install(Mic.audio(3_200, 1), Mic.audio(3_200, 2));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The content view's first child is the layout; its first child is the status line and its
        // second the button.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        TextView statusLine = (TextView) root.getChildAt(0);
        Button control = (Button) root.getChildAt(1);
        System.out.println(statusLine.getText() + " [" + control.getText() + "]");

        control.performClick();
        // The click only asks the context to start the service, so the test builds the service
        // from the captured intent itself.
        Intent started = shadowOf(screen.get()).getNextStartedService();
        ServiceController<AudioCaptureService> service =
                Robolectric.buildService(AudioCaptureService.class, started).create().startCommand(0, 1);
        // Two chunks of 3200 bytes give the 6400 in the expected line.
        Mic.until(() -> statusLine.getText().toString().equals("상태: running · 오디오 6400 바이트"));
        assertEquals("중지", control.getText().toString());
        System.out.println(statusLine.getText() + " [" + control.getText() + "]");

        // The second click stops capture and the service. The state reads stopped at once, and the
        // byte count is kept.
        control.performClick();
        assertEquals(started.getComponent(), shadowOf(screen.get()).getNextStoppedService().getComponent());
        assertEquals("상태: stopped · 오디오 6400 바이트", statusLine.getText().toString());
        assertEquals("시작", control.getText().toString());
        System.out.println(statusLine.getText() + " [" + control.getText() + "]");
        service.destroy();
        screen.destroy();
    }
}
