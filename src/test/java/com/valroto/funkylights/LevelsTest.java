/*
 * Drives the level picker under Robolectric in one session. It checks the grid of 100 buttons and
 * that taps start Main only for levels whose saved state is not locked. It then checks that
 * progress written to preferences takes effect after the screen pauses and resumes.
 */
package com.valroto.funkylights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    @Test
    public void openLevelsStartMainAndLockedOnesDoNot() {
        Intent intent = new Intent().putExtra("layout_width", 480);
        // setup() runs create, start and resume, so the buttons exist and the default progress is
        // loaded before any tap.
        ActivityController<Levels> controller = Robolectric.buildActivity(Levels.class, intent).setup();
        Levels levels = controller.get();
        ViewGroup grid = levels.findViewById(R.id.gl_levels);
        assertEquals(100, grid.getChildCount());

        grid.getChildAt(0).performClick();
        Intent main = shadowOf(levels).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Level 1 is open under the default progress, and the layout width from the picker's own
        // intent is passed on unchanged.
        assertEquals(1, main.getIntExtra("level", 0));
        assertEquals(480, main.getIntExtra("layout_width", 0));
        grid.getChildAt(1).performClick();
        // Level 2 is locked under the default progress, so its tap starts nothing.
        assertNull(shadowOf(levels).getNextStartedActivity());

        levels.getSharedPreferences("levels", 0).edit()
                .putString("levels_part_1", "11;10;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0").commit();
        // States are read again only in onResume, so level 2 becomes tappable only after this
        // pause and resume.
        controller.pause().resume();
        grid.getChildAt(1).performClick();
        assertEquals(2, shadowOf(levels).getNextStartedActivity().getIntExtra("level", 0));
    }
}
