/*
 * Checks SlidingPanel built from attributes giving a 500 ms duration and starting gone. toggle
 * shows it at once, and hides it with a fade that keeps it visible until the animation has run
 * through. Its shown state also has to survive a hierarchy save and restore.
 */
package com.LorsaNia.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    private static SlidingPanel hiddenPanel() {
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(android.R.attr.duration, "500")
                        .addAttribute(android.R.attr.visibility, "gone")
                        .build());
        // Views save hierarchy state only under an id; without one, the restore test would find
        // nothing to restore.
        panel.setId(1);
        return panel;
    }

    @Test public void toggleShowsThenFadesOutOverItsDuration() {
        SlidingPanel panel = hiddenPanel();
        assertEquals(View.GONE, panel.getVisibility());
        panel.toggle();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Robolectric runs a view animation frame by frame as its clock passes.
        long start = SystemClock.uptimeMillis();
        panel.toggle();
        // Right after the hiding toggle the fade has only begun, so the panel is still visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling runs the animation's frames, moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        // The 500 ms comes from the duration attribute.
        assertTrue(SystemClock.uptimeMillis() - start >= 500);

        // Shown again while it fades out: the fade's end leaves it shown.
        panel.toggle();
        panel.toggle();
        panel.toggle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test public void shownStateSurvivesSaveAndRestore() {
        SlidingPanel panel = hiddenPanel();
        panel.toggle();
        SparseArray<Parcelable> container = new SparseArray<>();
        panel.saveHierarchyState(container);

        // A second panel with the same id 1 picks up the entry saved by the first.
        SlidingPanel restored = hiddenPanel();
        restored.restoreHierarchyState(container);
        assertEquals(View.VISIBLE, restored.getVisibility());
    }
}
