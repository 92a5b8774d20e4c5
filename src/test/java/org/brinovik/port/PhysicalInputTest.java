/*
 * Checks how keyboard, gamepad and mouse events dispatched to a GameActivity reach the engine, as
 * seen in the log that assertLogged matches. The static helpers build platform events and dispatch
 * them, idling briefly so posted work lands in the log before it is read. The tests cover
 * virtual-key translation, the raw pad state, mouse aiming in play against the cursor in the menu,
 * the cases where input must not get through, and chat typing.
 */
package org.brinovik.port;

import static org.brinovik.port.Host.assertLogged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhysicalInputTest {
    private File game;

    @Before
    public void setUp() throws Exception {
        Host.device();
        game = Host.game("game", true, true);
    }

    /**
     * Builds a KeyEvent with no repeat or meta state for the given source. It returns whether the
     * activity handled it, then idles 30 ms so the handler's posted work runs.
     */
    static boolean key(GameActivity activity, int action, int code, int source, long downTime) {
        KeyEvent event = new KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, 0, 0, 1, 0, 0, source);
        boolean handled = activity.dispatchKeyEvent(event);
        Host.idle(30);
        return handled;
    }

    static void press(GameActivity activity, int code, int source) {
        // Down and up share one down time, so they read as a single short press. A long press
        // needs key with an idle in between, as the start-button case does.
        long now = SystemClock.uptimeMillis();
        key(activity, KeyEvent.ACTION_DOWN, code, source, now);
        key(activity, KeyEvent.ACTION_UP, code, source, now);
    }

    static MotionEvent motion(int action, int source, int buttons, float x, float y, int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // Joystick events get an unknown tool type, and every other source gets the mouse tool
        // type. A negative axis adds no extra axis value.
        properties.toolType = source == InputDevice.SOURCE_JOYSTICK ? MotionEvent.TOOL_TYPE_UNKNOWN : MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        if (axis >= 0)
            coords.setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, buttons, 1, 1, 2, 0, source, 0);
    }

    @Test
    public void keysReachTheEngineAsVirtualKeysAndEscapeOpensTheMenu() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        press(activity, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD);
        press(activity, KeyEvent.KEYCODE_SPACE, InputDevice.SOURCE_KEYBOARD);
        press(activity, KeyEvent.KEYCODE_F12, InputDevice.SOURCE_KEYBOARD);
        // Each key arrives as a Windows virtual-key code: W is 87, space 32 and F12 123.
        assertLogged("^key 87 down\nkey 87 up\nkey 32 down\nkey 32 up\nkey 123 down\nkey 123 up$");
        // Volume up is not consumed, so the system still gets it.
        assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_KEYBOARD, 0));
        press(activity, KeyEvent.KEYCODE_ESCAPE, InputDevice.SOURCE_KEYBOARD);
        // Escape still reaches the engine, and the menu opens between its down and up.
        assertLogged("^key 27 down\nmenu opened\nkey 27 up$");
        press(activity, KeyEvent.KEYCODE_ENTER, InputDevice.SOURCE_KEYBOARD);
        assertLogged("^key 13 down\nmenu: resume level$");
    }

    @Test
    public void aGamepadSendsItsSticksAndButtonsRawAndALongStartAsksForThePauseOptions() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        MotionEvent sticks = motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0, 0, 0, MotionEvent.AXIS_X, 0.5f);
        activity.dispatchGenericMotionEvent(sticks);
        MotionEvent trigger = motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0, 0, 0, MotionEvent.AXIS_RTRIGGER, 0.8f);
        activity.dispatchGenericMotionEvent(trigger);
        // The stick's x arrives unscaled as 0.50, while the right trigger at 0.8 arrives as bit
        // 0x80 of the button mask rather than as an axis.
        assertLogged("^pad 0\\.50 0\\.00 0\\.00 0\\.00 buttons 0x0\npad 0\\.00 0\\.00 0\\.00 0\\.00 buttons 0x80\nbuttons 0x1$");
        press(activity, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        // The trigger is never released, so 0x80 stays set and button A adds 0x01, giving 0x81.
        assertLogged("^pad 0\\.00 0\\.00 0\\.00 0\\.00 buttons 0x81\nbuttons 0x5$");

        activity.getSharedPreferences("port", 0).edit().putBoolean("cheats", true).commit();
        long down = SystemClock.uptimeMillis();
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, InputDevice.SOURCE_GAMEPAD, down);
        // Holding start for 700 ms with the cheats preference on opens the pause dialog, and the
        // log must not show the mask 0x181.
        Host.idle(700);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START, InputDevice.SOURCE_GAMEPAD, down);
        AlertDialog pause = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        assertFalse(Host.log().contains("buttons 0x181"));
        pause.dismiss();
        Host.idle(50);
        // Once the dialog is dismissed, a short start press reaches the engine in the pad mask and
        // opens the menu.
        press(activity, KeyEvent.KEYCODE_BUTTON_START, InputDevice.SOURCE_GAMEPAD);
        assertLogged("^pad 0\\.00 0\\.00 0\\.00 0\\.00 buttons 0x1\\d\\d\nmenu opened$");
    }

    @Test
    public void aMouseAimsInPlayAndMovesTheCursorInTheMenu() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        // In play, a relative move passes through as 5 and -3, a scroll step becomes a wheel step
        // followed by a weapon change, and the primary button becomes mouse button 0.
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE_RELATIVE, 0, 5, -3, -1, 0));
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 400, 200, MotionEvent.AXIS_VSCROLL, 1));
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY, 400, 200, -1, 0));
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, InputDevice.SOURCE_MOUSE, 0, 400, 200, -1, 0));
        assertLogged("^mouse move 5\\.0 -3\\.0\nmouse wheel 1\\.0\nweapon 2\nmouse button 0 down\nmouse button 0 up$");

        press(activity, KeyEvent.KEYCODE_ESCAPE, InputDevice.SOURCE_KEYBOARD);
        Host.idle(200);
        // In the menu, hovering shows a cursor and a press is sent as screen fractions: 400 / 800
        // = 0.50 and 90 / 450 = 0.20.
        activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 400, 90, -1, 0));
        activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY, 400, 90, -1, 0));
        assertLogged("^menu cursor shown\nmenu press at 0\\.50 0\\.20\nmenu: resume level$");
    }

    @Test
    public void nothingReachesTheEngineBeforeTheStartWithAPanelOpenOrWhileTyping() throws Exception {
        // An activity that is only set up, never started into a level, handles no keys.
        GameActivity idle = Robolectric.buildActivity(GameActivity.class, Host.play(game)).setup().get();
        assertFalse(key(idle, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD, 0));

        GameActivity activity = Host.startInLevel(game);
        Host.controls(activity).editLayout();
        // Keys are not handled while the layout editor is open either.
        assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD, 0));
        Host.controls(activity).endLayoutEditor(false);
        // This is the same call the chat test makes before typing. After it, A must not reach the
        // engine as 65, and W must never have appeared as 87.
        GameActivity.nativeTouchUiAction(32, 2);
        Host.idle(300);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD, 0);
        assertFalse(Host.log(), Host.log().contains("key 87") || Host.log().contains("key 65"));
    }

    @Test
    public void aHardwareKeyboardTypesSpacesAndDeletesInTheChatLine() throws Exception {
        GameActivity activity = Host.startInLevel(game);
        GameActivity.nativeTouchUiAction(32, 2);
        Host.idle(300);
        for (int code : new int[] {KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_H,
                KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER})
            press(activity, code, InputDevice.SOURCE_KEYBOARD);
        // DEL removes the x before ENTER sends, leaving "g h".
        assertLogged("^chat \\(all\\): g h$");
    }
}
