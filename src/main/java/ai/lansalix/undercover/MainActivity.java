/*
 * Activity entry point that, after the base setup, lets devices whose smallest width is at least
 * 600dp rotate freely; smaller screens keep the orientation otherwise configured.
 */
package ai.lansalix.undercover;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import ui.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int ZERO = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration cfg = getResources().getConfiguration();
        // 600dp is the sw600dp tablet boundary.
        if (cfg.smallestScreenWidthDp >= 600) {
            // FULL_USER allows all four orientations but still honours the user's rotation lock.
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            );
        }
    }
}
