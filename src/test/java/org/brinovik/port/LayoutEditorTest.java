/*
 * Runs the touch-layout editor inside a started level. setUp opens the editor by holding a
 * control, and editJump changes one control through each kind of editor widget. The tests then
 * check what Save, Cancel and Reset leave on screen and in the "port" preferences. The editor
 * field must be looked up again whenever the editor is reopened.
 */
package org.brinovik.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
    private GameActivity activity;
    private GameControls controls;
    private TouchLayoutEditor editor;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.device();
        activity = Host.startInLevel(Host.game("game", true, true));
        prefs = activity.getSharedPreferences("port", 0);
        controls = Host.controls(activity);
        float[] menu = Host.control(activity, 6);
        // Holding control 6 for 700 ms before lifting opens the editor, which the find below then
        // takes from the decor view.
        Host.touch(activity, MotionEvent.ACTION_DOWN, menu[0], menu[1]);
        Host.idle(700);
        Host.touch(activity, MotionEvent.ACTION_UP, menu[0], menu[1]);
        Host.idle(100);
        editor = (TouchLayoutEditor) Host.find(activity.getWindow().getDecorView(), TouchLayoutEditor.class);
    }

    /** Moves a seek bar as a finger does, so its listener hears a user change. */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The listener comes from the Robolectric shadow. The 50 ms idle lets whatever it posts
        // run before the next step.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        Host.idle(50);
    }

    private void editJump() {
        float[] jump = Host.control(activity, 2);
        // Dragging control 2 to (300, 200) both moves it and makes it the editor's selection. The
        // first seek bar and check box in the editor then act on that selection.
        Host.drag(activity, jump[0], jump[1], 300, 200, true);
        assertEquals(2, controls.editSelection());
        slide((SeekBar) Host.find(editor, SeekBar.class), 56);
        ((CheckBox) Host.find(editor, CheckBox.class)).performClick();
        Host.click(activity, "Button opacity");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // On the opacity page, the jump slider is found by its content description, not by
        // position.
        editor.findViewsWithText(found, "Jump", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        slide((SeekBar) found.get(0), 40);
        Host.click(activity, "Back to arrangement");
    }

    @Test
    public void saveKeepsTheMovedResizedHiddenAndFadedControl() {
        assertTrue(controls.isEditing());
        Spinner selection = (Spinner) Host.find(editor, Spinner.class);
        selection.setSelection(3);
        Host.idle(50);
        assertEquals(TouchLayout.ORDER[3], controls.editSelection());

        editJump();
        // The size slider at 56 yields a size of 100, and the check box click hides the control.
        assertEquals(100f, controls.editSize(), 0.01f);
        assertTrue(controls.editHidden());
        Host.click(activity, "Save");
        assertFalse(controls.isEditing());
        assertNull(Host.find(activity.getWindow().getDecorView(), TouchLayoutEditor.class));
        // Positions are stored as fractions of an 800 by 450 screen: 300 / 800 = 0.375 and 200 /
        // 450 ≈ 0.444.
        assertEquals(300f / 800, prefs.getFloat("touchXjump", -1), 0.01f);
        assertEquals(200f / 450, prefs.getFloat("touchYjump", -1), 0.01f);
        assertEquals(100f, prefs.getFloat("touchSizejump", -1), 0.01f);
        assertTrue(prefs.getBoolean("touchHiddenjump", false));
        assertEquals(40, prefs.getInt("touchButtonOpacityjump", -1));
    }

    @Test
    public void cancelRestoresTheLayoutAndResetReturnsToTheDefaults() {
        float[] before = Host.control(activity, 2);
        editJump();
        Host.click(activity, "Cancel");
        assertFalse(controls.isEditing());
        assertFalse(prefs.contains("touchXjump"));
        float[] after = Host.control(activity, 2);
        // Cancel writes nothing and puts the control back within half a pixel of where it was.
        assertEquals(before[0], after[0], 0.5f);
        assertEquals(before[1], after[1], 0.5f);

        controls.editLayout();
        Host.idle(100);
        // editLayout opens a new editor, so the field is refreshed before editJump uses it.
        editor = (TouchLayoutEditor) Host.find(activity.getWindow().getDecorView(), TouchLayoutEditor.class);
        editJump();
        Host.click(activity, "Reset");
        // Reset is confirmed by a second click. Save then drops the jump keys and stores the
        // default hidden flags, under which the scores control is hidden.
        Host.click(activity, "Confirm reset?");
        Host.click(activity, "Save");
        assertFalse(prefs.contains("touchXjump"));
        assertFalse(prefs.contains("touchSizejump"));
        assertFalse(prefs.getBoolean("touchHiddenjump", true));
        assertTrue(prefs.getBoolean("touchHiddenscores", false));
        assertFalse(prefs.contains("touchButtonOpacityjump"));
    }
}
