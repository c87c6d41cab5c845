/*
 * Checks the launcher path: Splash, started with the package's launch intent, opens Levels after a
 * delay and finishes. A back press before the delay opens nothing.
 */
package com.valroto.funkylights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher would: its launcher activity, then the levels screen. **/
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launcherStartsSplashThenLevelsWithTheLayoutWidth() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        // Moving the main looper clock on by one second runs the delayed start of Levels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent levels = shadowOf(splash).getNextStartedActivity();
        assertEquals(Levels.class.getName(), levels.getComponent().getClassName());
        // Splash hands Levels a layout width of 320 in this environment.
        assertEquals(320, levels.getIntExtra("layout_width", 0));
        // Splash finishes so it does not stay behind the levels screen.
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void backOnTheSplashOpensNoLevels() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Back is pressed before the delay passes, so Levels must never be started.
        splash.onBackPressed();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
